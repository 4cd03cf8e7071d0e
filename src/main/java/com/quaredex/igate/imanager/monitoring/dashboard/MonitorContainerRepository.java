/*
 * Repository for monitor containers keyed by a String id. It extends the base cleanup step, which
 * stamps an update time and turns blank component fields into null, and it adds a per-user query
 * for active containers. DashBoardService calls unformalize before inserting or updating, and uses
 * getContainers both for listing and for its duplicate-name check.
 */
package com.quaredex.igate.imanager.monitoring.dashboard;

import com.quaredex.igate.repository.meta.MonitorContainer;
import com.quaredex.imanager.repository.MetaRepository;

import java.sql.Timestamp;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.validation.BindingResult;

@Repository
public class MonitorContainerRepository extends MetaRepository<String, MonitorContainer> {

	public MonitorContainerRepository() {
		super(MonitorContainer.class);
	}
	
	@Override
	public void unformalize(MonitorContainer entity, BindingResult bindingResult) throws Exception {
		super.unformalize(entity, bindingResult);
		// Stamping and blank cleanup run only when a BindingResult is given and it holds no
		// errors. A null bindingResult skips both steps.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			entity.setUpdateTimestamp(new Timestamp(System.currentTimeMillis()));
				entity.getMonitorComponents().stream().forEach(component -> {
					// A field that is empty or only whitespace becomes null, so "  " is stored as
					// null. A non-blank value such as " x " is kept as is, without trimming.
					if (null != component.getComponentName() && 0 == component.getComponentName().trim().length())
						component.setComponentName(null);
					if (null != component.getComponentTypeDirection() && 0 == component.getComponentTypeDirection().trim().length())
						component.setComponentTypeDirection(null);
					if (null != component.getItemId() && 0 == component.getItemId().trim().length())
						component.setItemId(null);
					if (null != component.getUnitType() && 0 == component.getUnitType().trim().length())
						component.setUnitType(null);
					if (null != component.getChartType() && 0 == component.getChartType().trim().length())
						component.setChartType(null);
					if (null != component.getTargetType() && 0 == component.getTargetType().trim().length())
						component.setTargetType(null);
					if (null != component.getInoutType() && 0 == component.getInoutType().trim().length())
						component.setInoutType(null);
				});
		}
	}
	
	/**
	 * 등록된 Container 목록 조회
	 * 
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<MonitorContainer> getContainers(String userId) throws Exception {
		return dao.findByCriteria(criteria -> {
				criteria.add(Restrictions.eq("useYn", 'Y'));
				// Joins the monitorContainerUsers association, so a container is returned only if
				// it has useYn 'Y' and a user row for userId. Results are ordered by
				// containerName.
				DetachedCriteria monitorContainerUsers = criteria.createCriteria("monitorContainerUsers");
				monitorContainerUsers.add(Restrictions.eq("pk.containerUserId", userId));
				criteria.addOrder(Order.asc("containerName"));
				return criteria;
			});
	}
}
