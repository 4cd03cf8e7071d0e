/*
 * Reads monitoring dashboard setup data from the meta database through a Hibernate template, and
 * stores per-user dashboard containers with their components through two repositories. The
 * signed-in user's name from the Spring security context drives several calls: containers are
 * listed for that user, the user list leaves that user out, and save and update first run the
 * named query "User.Select.Yn" to set selectYn to 'N' for that user. Save and update call
 * unformalize before writing, so blank component fields reach the database as null. The
 * duplicate-name check compares against the same per-user container list that getContainers
 * returns.
 */
package com.quaredex.igate.imanager.monitoring.dashboard;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterQueueDeploy;
import com.quaredex.igate.repository.meta.ConnectorDeploy;
import com.quaredex.igate.repository.meta.ExternalLine;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.InstanceProperty;
import com.quaredex.igate.repository.meta.MonitorChartGroup;
import com.quaredex.igate.repository.meta.MonitorComponent;
import com.quaredex.igate.repository.meta.MonitorContainer;
import com.quaredex.igate.repository.meta.MonitorContainerUser;
import com.quaredex.igate.repository.meta.MonitorItem;
import com.quaredex.igate.repository.meta.MonitorTargetGroup;
import com.quaredex.igate.repository.meta.ThreadPool;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;
import com.quaredex.imanager.repository.meta.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;

@Service
public class DashBoardService {

	@Autowired
	@Qualifier("metaTemplate")
	private HibernateTemplate hibernateTemplate;

	@Autowired
	protected IGateInstance iGateInstance;

	@Autowired
	private MonitorComponentRepository monitorComponentRepository;

	@Autowired
	private MonitorContainerRepository monitorContainerRepository;

	
	/**
	 * iMonitor URL 조회 (monitor.url)
	 * 
	 * @return
	 */
	public String getMonitorUrl() {
		// The URL is chosen in three steps: this instance's own monitor.url property wins;
		// otherwise the lowest-id instance of type 'M' is used; otherwise a URL is built from this
		// instance's address.
		String url = iGateInstance.getProperty("monitor.url", (String) null);
		if (null != url)
			return url;

		DetachedCriteria criteria = DetachedCriteria.forClass(Instance.class);
		criteria.add(Restrictions.eq("instanceType", 'M'));
		criteria.addOrder(Order.asc("instanceId"));
		// A first result of -1 leaves the offset unset and a max of 1 fetches a single row, so
		// only the 'M' instance with the smallest instanceId is considered.
		List<Instance> list = (List<Instance>) hibernateTemplate.findByCriteria(criteria, -1, 1);
		if (!list.isEmpty()) {
			Instance instance = list.get(0);
			return instance.getProperty("monitor.url", "ws://{host}/iMonitor")
					.replaceAll("\\{host\\}", instance.getProperty("externalAddress", instance.getInstanceAddress()));
		}

		return "ws://" + iGateInstance.getInstanceAddress() + "/iMonitor";
	}

	/**
	 * 성능항목 목록 조회
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<MonitorItem> getPerfItem() throws Exception {
		DetachedCriteria criteria = DetachedCriteria.forClass(MonitorItem.class);
		criteria.addOrder(Order.asc("itemName"));
		List<MonitorItem> perfItemList = (List<MonitorItem>) hibernateTemplate.findByCriteria(criteria);

		// Each item triggers two more queries. One fetches chart-group rows whose key matches the
		// item's chartGroup, and the other fetches target-group rows matching its targetGroup.
		// Both lists are set on the item itself.
		for (MonitorItem item : perfItemList) {
			// 차트 그룹 목록 조회
			criteria = DetachedCriteria.forClass(MonitorChartGroup.class);
			criteria.add(Restrictions.eq("pk.chartGroup", item.getChartGroup()));
			item.setMonitorChartGroup((List<MonitorChartGroup>) hibernateTemplate.findByCriteria(criteria));

			// 감시 대상 그룹 목록 조회
			criteria = DetachedCriteria.forClass(MonitorTargetGroup.class);
			criteria.add(Restrictions.eq("pk.targetGroup", item.getTargetGroup()));
			item.setMonitorTargetGroup((List<MonitorTargetGroup>) hibernateTemplate.findByCriteria(criteria));
		}
		return perfItemList;
	}
	
	/**
	 * Monitoring target instance 정보 조회
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Instance> getTargetInstanceInfo() throws Exception {
		DetachedCriteria criteria = DetachedCriteria.forClass(Instance.class);
		// Only instances of type 'T' or 'L' are candidates.
		criteria.add(Restrictions.in("instanceType", new Object[] { 'T', 'L' }));
		DetachedCriteria subCriteria = DetachedCriteria.forClass(InstanceProperty.class, "sub");
		subCriteria.add(Property.forName("sub.pk.instanceId").eqProperty(criteria.getAlias() + ".instanceId")); 
		subCriteria.add(Restrictions.in("pk.propertyKey", new Object[] {"jmx.service.url"}));
		subCriteria.setProjection(Projections.id());
		// The correlated EXISTS keeps an instance only when it has a property row keyed
		// jmx.service.url. Instances without a JMX URL are left out even if their type matches.
		criteria.add(Subqueries.exists(subCriteria));
		criteria.addOrder(Order.asc("instanceId"));
		return (List<Instance>) hibernateTemplate.findByCriteria(criteria);
	}

	/**
	 * Monitoring target adapter 정보 조회
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Adapter> getTargetAdapterInfo() throws Exception {
		DetachedCriteria criteria = DetachedCriteria.forClass(Adapter.class);
		criteria.addOrder(Order.asc("adapterId"));
		return (List<Adapter>) hibernateTemplate.findByCriteria(criteria);
	}
	
	/**
	 * Monitoring target connector 정보(Connector 별 Deployed Instance 리스트) 조회
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Map<String, Object>> getTargetConnectorInfo() throws Exception {
		// All deploy rows are loaded and grouped in memory by connectorId. groupingBy yields a map
		// with no defined order, which is why the list is sorted at the end.
		Map<String, List<ConnectorDeploy>> connectorListObj = hibernateTemplate.loadAll(ConnectorDeploy.class).stream()
				.collect(Collectors.groupingBy(deploy -> deploy.getPk().getConnectorId()));

		List<Map<String, Object>> connectorList = new LinkedList<Map<String, Object>>();
		for (Map.Entry<String, List<ConnectorDeploy>> entry : connectorListObj.entrySet()) {
			HashMap<String, Object> connectorInfo = new HashMap<String, Object>();
			// The group is copied before sorting, and the sort uses ConnectorDeploy's natural
			// ordering, so the class must implement Comparable.
			List<ConnectorDeploy> deploies = new ArrayList<ConnectorDeploy>(entry.getValue());
			Collections.sort(deploies);
			connectorInfo.put("connectorId", entry.getKey());
			connectorInfo.put("instanceList", deploies);
			connectorList.add(connectorInfo);
		}

		// Orders entries by their connectorId string. The cast relies on the value put under
		// "connectorId" above always being a String key.
		Collections.sort(connectorList, (left, right) ->
				((String) left.get("connectorId")).compareTo((String) right.get("connectorId")));

		return connectorList;
	}
	
	/**
	 * Monitoring target queue 정보(Adapter 별 Deployed Instance 리스트) 조회
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<Map<String, Object>> getTargetQueueInfo() throws Exception {
		// Follows the same steps as getTargetConnectorInfo, but groups deploy rows by adapterId
		// and sorts each group by AdapterQueueDeploy's natural ordering.
		Map<String, List<AdapterQueueDeploy>> queueListObj = hibernateTemplate.loadAll(AdapterQueueDeploy.class).stream()
				.collect(Collectors.groupingBy(deploy -> deploy.getPk().getAdapterId()));

		List<Map<String, Object>> queueList = new LinkedList<Map<String, Object>>();
		for (Map.Entry<String, List<AdapterQueueDeploy>> entry : queueListObj.entrySet()) {
			Map<String, Object> queueInfo = new HashMap<String, Object>();
			List<AdapterQueueDeploy> deploies = new ArrayList<AdapterQueueDeploy>(entry.getValue());
			Collections.sort(deploies);
			queueInfo.put("adapterId", entry.getKey());
			queueInfo.put("instanceList", deploies);
			queueList.add(queueInfo);
		}

		// Sorts by adapterId so the result order does not depend on the order of the grouping map.
		Collections.sort(queueList, (left, right) ->
				((String) left.get("adapterId")).compareTo((String) right.get("adapterId")));

		return queueList;
	}

	/**
	 * Monitoring target thread 정보 조회
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<ThreadPool> getTargetThreadInfo() throws Exception {
		DetachedCriteria criteria = DetachedCriteria.forClass(ThreadPool.class);
		criteria.addOrder(Order.asc("threadPoolId"));
		return (List<ThreadPool>) hibernateTemplate.findByCriteria(criteria);
	}

	/**
	 * Monitoring target external line 정보 조회
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<ExternalLine> getTargetExternalLineInfo() throws Exception {
		DetachedCriteria criteria = DetachedCriteria.forClass(ExternalLine.class);
		criteria.addOrder(Order.asc("displayOrder"));
		return (List<ExternalLine>) hibernateTemplate.findByCriteria(criteria);
	}

	/**
	 * 등록된 (Container) 사용자별 사용자 리스트 조회
	 * 
	 * @param containerId
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> getUsers(String containerId) throws Exception {
		Map<String, Object> rtnMap = new HashMap<String, Object>();
		DetachedCriteria criteria = DetachedCriteria.forClass(MonitorContainerUser.class);
		criteria.add(Restrictions.eq("pk.containerId", containerId));
		// Holds the user rows linked to the given container, in no particular order.
		rtnMap.put("registerDashUserList", hibernateTemplate.findByCriteria(criteria));

		criteria = DetachedCriteria.forClass(User.class);
		// The signed-in user is excluded from the candidate list, which is sorted by userId.
		criteria.add(Restrictions.ne("userId", SecurityContextHolder.getContext().getAuthentication().getName()));
		criteria.addOrder(Order.asc("userId"));
		rtnMap.put("allUserList", hibernateTemplate.findByCriteria(criteria));
		return rtnMap;
	}

	/**
	 * 등록된 Container 목록 조회
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<MonitorContainer> getContainers() throws Exception {
		// Only containers visible to the signed-in user are returned; see
		// MonitorContainerRepository.getContainers for the filter.
		return monitorContainerRepository.getContainers(SecurityContextHolder.getContext().getAuthentication().getName());
	}

	/**
	 * 등록 Container 정보 추가
	 * 
	 * @param entity
	 * @param bindingResult
	 * @return
	 * @throws Exception
	 */
	@Transactional("metaTransaction")
	public MonitorContainer saveContainer(MonitorContainer entity, BindingResult bindingResult) throws Exception {
		((ExtendedHibernateTemplate) hibernateTemplate).updateByNamedQueryAndNamedParam(
				"User.Select.Yn", new String[] {"selectYn", "userId"}, new Object[] {'N', SecurityContextHolder.getContext().getAuthentication().getName()});
		// This runs after the named query has set selectYn to 'N' for the signed-in user, inside
		// the same metaTransaction. unformalize stamps the update time and turns blank component
		// fields into null before the insert.
		monitorContainerRepository.unformalize(entity, bindingResult);
		return (MonitorContainer) monitorContainerRepository.insert(entity);
	}
	
	/**
	 * 등록 Container 정보 수정
	 * 
	 * @param entity
	 * @param bindingResult
	 * @return
	 * @throws Exception
	 */
	@Transactional("metaTransaction")
	public MonitorContainer updateContainer(MonitorContainer entity, BindingResult bindingResult) throws Exception {
		((ExtendedHibernateTemplate) hibernateTemplate).updateByNamedQueryAndNamedParam(
				"User.Select.Yn", new String[] {"selectYn", "userId"}, new Object[] {'N', SecurityContextHolder.getContext().getAuthentication().getName()});
		monitorContainerRepository.unformalize(entity, bindingResult);
		for (MonitorComponent component : entity.getMonitorComponents()) {
			// Each submitted component is matched to its stored row by componentId. A component
			// with no stored row is skipped here and is not inserted.
			MonitorComponent src = monitorComponentRepository.get(component.getComponentId()); 
			if (null != src) {
				// The loaded copy is removed from the session before update receives both the
				// submitted and the stored version of the same id.
				monitorComponentRepository.evict(src);
				monitorComponentRepository.update(component, src);
			}
			
		}
		// Unlike the component loop, there is no null check here, so the container is expected to
		// exist already.
		MonitorContainer src = monitorContainerRepository.get(entity.getContainerId());
		monitorContainerRepository.evict(src);
		return monitorContainerRepository.update(entity, src);
	}

	/**
	 * 등록 Container 정보 삭제
	 * 
	 * @param entity
	 * @throws Exception
	 */
	@Transactional("metaTransaction")
	public void deleteContainer(MonitorContainer entity) throws Exception {
		// The container is reloaded by id before deletion, so only the containerId of the argument
		// is used.
		monitorContainerRepository.delete(monitorContainerRepository.get(entity.getContainerId()));
	}
	
	/**
	 * 컨테이너명 중복 여부 체크
	 * 
	 * @param entity
	 * @throws Exception
	 */
	public boolean existEqualsContainerName(MonitorContainer entity) throws Exception {
		return monitorContainerRepository.getContainers(SecurityContextHolder.getContext().getAuthentication().getName()).stream()
				.anyMatch(containerInfo -> {
					// The branch depends on whether the listed container's id is blank, not on the
					// entity's id. Example: entity id "C1" named "A" against a listed container
					// "C1" named "A" gives false, while a listed "C2" named "A" gives true. A new
					// entity with a null id also matches "C2", because "C2".equals(null) is false.
					if (StringUtils.isBlank(containerInfo.getContainerId())) { // 등록인 경우
						return containerInfo.getContainerName().equals(entity.getContainerName());
					} else { // 수정인 경우
						return !containerInfo.getContainerId().equals(entity.getContainerId()) && containerInfo.getContainerName().equals(entity.getContainerName());
					}
				}
		);
	}
}
