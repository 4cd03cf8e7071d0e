/*
 * Keeps connector metadata records and brings the runtime instances, reached over JMX through the
 * inherited metaMBeanProxy, in line with them. Before a save or delete, each reachable instance's
 * connector snapshot is checked, and the change is refused while one reports a status other than
 * Down. After an insert or update, each instance loads or unloads the connector depending on
 * whether the deploy map holds an entry for that instance. control sends an operator command to
 * the instances that metaMBeanProxy.execute reaches, or to one named instance. getSnapshots runs
 * snapshot queries on a shared thread pool, waits on a latch, then filters and sorts the results.
 */
package com.quaredex.igate.imanager.connector;

import com.quaredex.igate.connector.ConnectorManagerMBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.imanager.jmx.JmxBatchExecute;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ConnectorDeployPK;
import com.quaredex.igate.repository.mnt.ConnectorSnapshot;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.repository.meta.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;

@Service
public class ConnectorService extends CachedMetaService<String, Connector> {
	
	public ConnectorService() {
		super("connector", 1);
	}
	
	@Autowired
	public void setConnectorRepository(ConnectorRepository connectorRepository) {
		// getPropertyKeys casts the inherited repository back to ConnectorRepository, so it
		// depends on this setter having registered that type.
		setRepository(connectorRepository);
	}
	
	@Override
	public void unformalize(Connector entity, BindingResult bindingResult, Model model) throws Exception {
		super.unformalize(entity, bindingResult, model);
		// The instance check runs only when earlier validation found no errors; a null
		// bindingResult skips it.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			// Instances the connector is no longer deployed on must have it downed
			List<InstanceResult> results = metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
				// Only instances without a deploy entry for this connector are asked for a
				// snapshot; deployed instances yield null and are never counted. Example: the
				// deploy map holds (C1, A) and instances A and B exist, so only B is queried.
				ConnectorSnapshot connectorSnapshot = 
						!entity.getConnectorDeploy().containsKey(new ConnectorDeployPK(entity.getConnectorId(), instanceId)) ? 
								((ConnectorManagerMBean)mbeanProxy).getSnapshot(entity.getConnectorId()) : null;
				// A missing snapshot gives a null response, which the loop below ignores.
				return null != connectorSnapshot ? connectorSnapshot.getStatus() : null;
			});
			List<String> instances = new LinkedList<>();
			for (InstanceResult instanceResult : results) {
				// Failed calls and null responses are skipped, so an unreachable instance does not
				// block the save; only a reported status other than Down does.
				if (instanceResult.isSuccess() && null != instanceResult.getResponse() && 
						!com.quaredex.igate.connector.Connector.Status.Down.toString().equals(instanceResult.getResponse())) {
					instances.add(instanceResult.getInstanceId());
				}
			}
			if (!instances.isEmpty()) {
				// The message arguments are the connector id and the list of offending instances
				// rendered by Arrays.toString, e.g. "[B, C]".
				bindingResult.rejectValue("connectorId", "EGCM0038", 
						new Object[] { entity.getConnectorId(), Arrays.toString(instances.toArray()) }, "[EGCM0038] Not downed connector {0} ");
			}
		}
	}
	
	@Override
	@Transactional("metaTransaction")
	public Runnable delete(Connector entity) throws Exception {
		// Unlike the save check, delete queries every instance regardless of the deploy map,
		// because the connector disappears everywhere.
		List<InstanceResult> results = metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
			ConnectorSnapshot connectorSnapshot = ((ConnectorManagerMBean)mbeanProxy).getSnapshot(entity.getConnectorId());
			return null != connectorSnapshot ? connectorSnapshot.getStatus() : null;
		});
		List<String> instances = new LinkedList<>();
		for (InstanceResult instanceResult : results) {
			if (instanceResult.isSuccess() && null != instanceResult.getResponse() && 
					!com.quaredex.igate.connector.Connector.Status.Down.toString().equals(instanceResult.getResponse())) {
				instances.add(instanceResult.getInstanceId());
			}
		}
		if (!instances.isEmpty()) {
			// Throwing before super.delete leaves the record in place and fails the
			// metaTransaction transaction.
			throw new IGateException("EGCM0038", "[EGCM0038] Not downed connector {0} ",
					new Object[] { entity.getConnectorId(), Arrays.toString(instances.toArray()) });
		}
		super.delete(entity);
		// No follow-up task is returned.
		return null;
	}

	@Override
	public void afterInserted(Serializable entity, Model model) throws Exception {
		// The per-instance results are exposed to the view under the model attribute "response".
		model.addAttribute("response", metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
			Connector connector = (Connector)entity;
			// Instances with a deploy entry load the connector and all others unload it. Example:
			// with (C1, A) in the map, A loads C1 and B unloads it.
			if (connector.getConnectorDeploy().containsKey(new ConnectorDeployPK(connector.getConnectorId(), instanceId))) {
				((ConnectorManagerMBean)mbeanProxy).load(connector.getConnectorId());
			}
			else {
				((ConnectorManagerMBean)mbeanProxy).unload(connector.getConnectorId());
			}
			return null;
		}));
	}

	@Override
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
		model.addAttribute("response", metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
			// Same rule as after insert, so removing an instance from the deploy map unloads the
			// connector there on the next update.
			Connector connector = (Connector)entity;
			if (connector.getConnectorDeploy().containsKey(new ConnectorDeployPK(connector.getConnectorId(), instanceId))) {
				((ConnectorManagerMBean)mbeanProxy).load(connector.getConnectorId());
			}
			else {
				((ConnectorManagerMBean)mbeanProxy).unload(connector.getConnectorId());
			}
			return null;
		}));
	}
	
	@Override
	public Collection<InstanceResult> control(String command, String instance, Connector entity) throws Exception {
		// The deploy map comes from the stored record fetched by id, not from the submitted
		// entity; the commands themselves use the submitted entity's id.
		Connector connector = get(entity.getConnectorId());
		switch (command) {
			case "start":
				// With no instance named, the command goes out through metaMBeanProxy.execute, and
				// any instance lacking a deploy entry is told to unload instead of running the
				// command.
				if (StringUtils.isBlank(instance)) {
					return metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
						if (connector.getConnectorDeploy().containsKey(new ConnectorDeployPK(connector.getConnectorId(), instanceId))) {
							((ConnectorManagerMBean)mbeanProxy).start(entity.getConnectorId());
						}
						else {
							((ConnectorManagerMBean)mbeanProxy).unload(entity.getConnectorId());
						}
						return null;
					});
				}
				else {
					// A named instance receives the command directly, without the deploy-map
					// check.
					return metaMBeanProxy.getJmxProxyFactory().executeMBeans(Collections.singleton(instance), metaMBeanProxy.getMbeanName(), ConnectorManagerMBean.class, 
							(instanceId, mbeanProxy) -> {
								((ConnectorManagerMBean)mbeanProxy).start(entity.getConnectorId());
								return null;
							});
				}
			case "block":
				if (StringUtils.isBlank(instance)) {
					return metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
						if (connector.getConnectorDeploy().containsKey(new ConnectorDeployPK(connector.getConnectorId(), instanceId))) {
							((ConnectorManagerMBean)mbeanProxy).block(entity.getConnectorId(), true);
						}
						else {
							((ConnectorManagerMBean)mbeanProxy).unload(entity.getConnectorId());
						}
						return null;
					});
				}
				else {
					return metaMBeanProxy.getJmxProxyFactory().executeMBeans(Collections.singleton(instance), metaMBeanProxy.getMbeanName(), ConnectorManagerMBean.class, 
							(instanceId, mbeanProxy) -> {
								((ConnectorManagerMBean)mbeanProxy).block(entity.getConnectorId(), true);
								return null;
							});
				}
			case "unblock":
				if (StringUtils.isBlank(instance)) {
					return metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
						if (connector.getConnectorDeploy().containsKey(new ConnectorDeployPK(connector.getConnectorId(), instanceId))) {
							((ConnectorManagerMBean)mbeanProxy).block(entity.getConnectorId(), false);
						}
						else {
							((ConnectorManagerMBean)mbeanProxy).unload(entity.getConnectorId());
						}
						return null;
					});
				}
				else {
					return metaMBeanProxy.getJmxProxyFactory().executeMBeans(Collections.singleton(instance), metaMBeanProxy.getMbeanName(), ConnectorManagerMBean.class, 
							(instanceId, mbeanProxy) -> {
								((ConnectorManagerMBean)mbeanProxy).block(entity.getConnectorId(), false);
								return null;
							});
				}
			case "interrupt":
				if (StringUtils.isBlank(instance)) {
					return metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
						if (connector.getConnectorDeploy().containsKey(new ConnectorDeployPK(connector.getConnectorId(), instanceId))) {
							((ConnectorManagerMBean)mbeanProxy).interrupt(entity.getConnectorId());
						}
						else {
							((ConnectorManagerMBean)mbeanProxy).unload(entity.getConnectorId());
						}
						return null;
					});
				}
				else {
					return metaMBeanProxy.getJmxProxyFactory().executeMBeans(Collections.singleton(instance), metaMBeanProxy.getMbeanName(), ConnectorManagerMBean.class, 
							(instanceId, mbeanProxy) -> {
								((ConnectorManagerMBean)mbeanProxy).interrupt(entity.getConnectorId());
								return null;
							});
				}
			// dump returns each instance's dump output as the response and skips the deploy check
			// in both branches.
			case "dump":
				if (StringUtils.isBlank(instance)) {
					return metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
						return ((ConnectorManagerMBean)mbeanProxy).dump(entity.getConnectorId());
					});
				}
				else {
					return metaMBeanProxy.getJmxProxyFactory().executeMBeans(Collections.singleton(instance), metaMBeanProxy.getMbeanName(), ConnectorManagerMBean.class, 
							(instanceId, mbeanProxy) -> {
								return ((ConnectorManagerMBean)mbeanProxy).dump(entity.getConnectorId());
							});
				}
				
			// stop is called with false and then the connector is unblocked with block(id, false),
			// on deployed instances or on the named one.
			case "stop":
				if (StringUtils.isBlank(instance)) {
					return metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
						if (connector.getConnectorDeploy().containsKey(new ConnectorDeployPK(connector.getConnectorId(), instanceId))) {
							((ConnectorManagerMBean)mbeanProxy).stop(entity.getConnectorId(), false);
							((ConnectorManagerMBean)mbeanProxy).block(entity.getConnectorId(), false);
						}
						else {
							((ConnectorManagerMBean)mbeanProxy).unload(entity.getConnectorId());
						}
						return null;
					});
				}
				else {
					return metaMBeanProxy.getJmxProxyFactory().executeMBeans(Collections.singleton(instance), metaMBeanProxy.getMbeanName(), ConnectorManagerMBean.class, 
							(instanceId, mbeanProxy) -> {
								((ConnectorManagerMBean)mbeanProxy).stop(entity.getConnectorId(), false);
								((ConnectorManagerMBean)mbeanProxy).block(entity.getConnectorId(), false);
								return null;
							});
				}
			// Same sequence as "stop" but passes true to stop.
			case "stopForce":
				if (StringUtils.isBlank(instance)) {
					return metaMBeanProxy.execute(ConnectorManagerMBean.class, (instanceId, mbeanProxy) -> {
						if (connector.getConnectorDeploy().containsKey(new ConnectorDeployPK(connector.getConnectorId(), instanceId))) {
							((ConnectorManagerMBean)mbeanProxy).stop(entity.getConnectorId(), true);
							((ConnectorManagerMBean)mbeanProxy).block(entity.getConnectorId(), false);
						}
						else {
							((ConnectorManagerMBean)mbeanProxy).unload(entity.getConnectorId());
						}
						return null;
					});
				}
				else {
					return metaMBeanProxy.getJmxProxyFactory().executeMBeans(Collections.singleton(instance), metaMBeanProxy.getMbeanName(), ConnectorManagerMBean.class, 
							(instanceId, mbeanProxy) -> {
								((ConnectorManagerMBean)mbeanProxy).stop(entity.getConnectorId(), true);
								((ConnectorManagerMBean)mbeanProxy).block(entity.getConnectorId(), false);
								return null;
							});
				}
		}
		// Each case returns, so control only reaches here for an unrecognised command, which
		// yields an empty result.
		return new ArrayList<>(0);
	}
	
	/**
	 * Delegates to ConnectorRepository.getProperties with the connector type and ordering flag
	 * unchanged.
	 */
	public List<Property> getPropertyKeys(String connectorType, boolean orderByKey) {
		return ((ConnectorRepository)repository).getProperties(connectorType, orderByKey);
	}
	
	public List<ConnectorSnapshot> getSnapshots(Collection<Connector> entities, Connector connector) throws Exception {
		// Pool threads add to this list at the same time, so it is wrapped in a synchronized list.
		final List<ConnectorSnapshot> connectorSnapshots = Collections.synchronizedList(new LinkedList<>());
		// A blank instance id on the filter connector means all runtime instances; otherwise only
		// that one.
		Collection<String> instanceIds = StringUtils.isBlank(connector.getInstanceId()) ? 
				metaMBeanProxy.getJmxProxyFactory().getRuntimeInstances() : Collections.singleton(connector.getInstanceId());
		// One latch count per (connector, instance) task. Example: 3 connectors × 2 instances = 6
		// counts. With no connectors or no instances the count is 0 and await returns at once.
		final CountDownLatch doneSignal = new CountDownLatch(entities.size()*instanceIds.size());
		for (final Connector entity : entities) {
			for (final String instanceId : instanceIds) {
				try {
					ThreadPoolManager.executorService.execute(() -> {
						try {
							// The pool thread's context class loader is set to the one that loaded
							// JmxBatchExecute before making the JMX call.
							Thread.currentThread().setContextClassLoader(JmxBatchExecute.class.getClassLoader());
							ConnectorSnapshot connectorSnapshot = metaMBeanProxy.getJmxProxyFactory().getMBeanProxy(instanceId, metaMBeanProxy.getMbeanName(), ConnectorManagerMBean.class).getSnapshot(entity.getConnectorId());
							// A blank status filter accepts every snapshot; otherwise the status
							// must match exactly.
							if (null != connectorSnapshot && 
									(StringUtils.isBlank(connector.getStatusInfo()) || Objects.equals(connector.getStatusInfo(), connectorSnapshot.getStatus()))) {
								// A socket port of 0 means no port filter; otherwise the match is
								// a substring test on decimal strings. Example: filter 80 matches
								// 8080 and 1800.
								if (0==connector.getSocketPort() || String.valueOf(connectorSnapshot.getSocketPort()).contains(String.valueOf(connector.getSocketPort()))) {
									// The request direction is copied from the stored connector
									// onto the snapshot.
									connectorSnapshot.setRequestDirection(entity.getRequestDirection());
									connectorSnapshots.add(connectorSnapshot);
								}
							}
						} catch (Throwable t) {
							// A failure for one connector/instance pair is only logged, and that
							// pair is left out of the result.
							if (logger.isWarnEnabled()) {
								logger.warn(t.getMessage(), t);
							}
						} finally {
							// Counting down in finally means a failed task still releases the
							// latch.
							doneSignal.countDown();
						}
					});
				} catch (RejectedExecutionException e) {
					// A task the pool rejects never runs, so it is counted down here to keep await
					// from hanging.
					doneSignal.countDown();
				}
			}
		}
		// Waits with no timeout until every submitted or rejected task has counted down.
		doneSignal.await();
		// Results arrive in completion order, so they are sorted by connector id and then by
		// instance id to give a stable listing.
		Collections.sort(connectorSnapshots, new Comparator<ConnectorSnapshot>() {
			@Override
			public int compare(ConnectorSnapshot o1, ConnectorSnapshot o2) {
				int ret = o1.getConnectorId().compareTo(o2.getConnectorId());
				if (0 != ret) {
					return ret;
				}
				return o1.getInstanceId().compareTo(o2.getInstanceId());
			}
		});
		return connectorSnapshots;
	}

}
