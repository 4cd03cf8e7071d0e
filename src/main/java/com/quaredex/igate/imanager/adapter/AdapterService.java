/*
 * Keeps adapter metadata in a cached repository service and lines up each change with the running
 * instances over JMX. Validation and deletion first ask every runtime instance for the adapter's
 * queue snapshot and refuse while a relevant queue is in any status other than Down or Fail.
 * Updates unload the queue from instances no longer in the adapter's deploy map. Control commands
 * start, stop or dump queues on all instances or on one named instance. getSnapshots hands
 * snapshot requests to a shared thread pool, waits on a latch and then sorts the collected
 * results.
 */
package com.quaredex.igate.imanager.adapter;

import com.quaredex.igate.adapter.AdapterManagerMBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.imanager.jmx.JmxBatchExecute;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.igate.queue.Queue;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterQueueDeployPK;
import com.quaredex.igate.repository.mnt.QueueSnapshot;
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
public class AdapterService extends CachedMetaService<String, Adapter> {
	
	@Autowired
	protected JmxProxyFactory jmxProxyFactory;

	/**
	 * Construct a new service for <code>Adapter</code> entities.
	 */
	public AdapterService() {
		super("adapter", 3);
	}

	@Autowired
	public void setAdapterRepository(AdapterRepository adapterRepository) {
		// The lookup methods below cast the inherited repository to AdapterRepository, which
		// relies on this setter having installed it.
		super.setRepository(adapterRepository);
	}
	
	@Override
	public void unformalize(Adapter entity, BindingResult bindingResult, Model model) throws Exception {
		super.unformalize(entity, bindingResult, model);
		// The instance check runs only when the inherited validation left no errors; a null
		// binding result skips it entirely.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			List<InstanceResult> results = executeAdapterManagerMBeans((instanceId, mbeanProxy) -> {
				QueueSnapshot queueSnapshot = ((AdapterManagerMBean) mbeanProxy).getSnapshot(entity.getAdapterId());
				// An instance counts only when it reports a snapshot and either the queue mode was
				// changed or the instance is no longer in the adapter's deploy map; returning null
				// leaves that instance out of the check.
				if (null != queueSnapshot && (queueSnapshot.getQueueMode() != entity.getQueueMode() 
						|| !entity.getAdapterQueueDeploy().containsKey(new AdapterQueueDeployPK(entity.getAdapterId(), instanceId)))) {
					return queueSnapshot.getStatus();
				}
				return null;
			});
			List<String> instances = new LinkedList<>();
			for (InstanceResult instanceResult : results) {
				if (instanceResult.isSuccess() && null != instanceResult.getResponse()) {
					// The response is a status name, and valueOf throws for a name missing from
					// Queue.Status; results whose call failed are skipped, so an unreachable
					// instance never blocks the save.
					switch (Queue.Status.valueOf(instanceResult.getResponse())) {			
					case Down:
					case Fail:
						continue;
					default:
						instances.add(instanceResult.getInstanceId());
						break;
					}
				}
			}
			if (!instances.isEmpty()) {
				// Example: if instance A reports Down and instance B reports any other status,
				// only B is listed and the error arguments are the adapter id and "[B]".
				bindingResult.rejectValue("adapterId", "EGCM0039", 
						new Object[] { entity.getAdapterId(), Arrays.toString(instances.toArray()) }, "[EGCM0039] Not downed queue {0}");
			}
		}
	}

	@Override
	@Transactional("metaTransaction")
	public Runnable delete(Adapter entity) throws Exception {
		// Unlike the validation above, every instance that reports a snapshot counts here,
		// whatever its queue mode or deploy entry.
		List<InstanceResult> results = executeAdapterManagerMBeans((instanceId, mbeanProxy) -> {
			QueueSnapshot queueSnapshot = ((AdapterManagerMBean) mbeanProxy).getSnapshot(entity.getAdapterId());
			return null != queueSnapshot ? queueSnapshot.getStatus() : null;
		});
		List<String> instances = new LinkedList<>();
		for (InstanceResult instanceResult : results) {
			if (instanceResult.isSuccess() && null != instanceResult.getResponse()) {
				switch (Queue.Status.valueOf(instanceResult.getResponse())) {			
				case Down:
				case Fail:
					continue;
				default:
					instances.add(instanceResult.getInstanceId());
					break;
				}
			}
		}
		// The stored adapter is removed only when no instance holds a queue outside Down or Fail;
		// null means no follow-up task for the caller.
		if (instances.isEmpty()) {
			super.delete(entity);
			return null;
		}
		throw new IGateException("EGCM0039", "[EGCM0039] Not downed queue {0}",
				new Object[] { entity.getAdapterId(), Arrays.toString(instances.toArray()) });
	}
			
	@Override
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
		// Runs before the inherited hook and unloads the queue on each runtime instance missing
		// from the deploy map, leaving deployed instances alone; per-instance results are
		// discarded.
		executeAdapterManagerMBeans((instanceId, mbeanProxy) -> {
			Adapter adapter = (Adapter) entity;
			if (!adapter.getAdapterQueueDeploy().containsKey(new AdapterQueueDeployPK(adapter.getAdapterId(), instanceId))) {
				((AdapterManagerMBean) mbeanProxy).unloadQueue(adapter.getAdapterId());
			}
			return null;
		});
		super.afterUpdated(entity, source, model);
	}	
		
	@Override
	public Collection<InstanceResult> control(String command, 
			String instance, Adapter entity) throws Exception {
		// Reloads the stored adapter so the deploy map comes from the saved state, while the MBean
		// calls use the id of the entity passed in.
		Adapter adapter = (Adapter) get(entity.getAdapterId());
		switch (command) {
		case "start":
			if (StringUtils.isBlank(instance)) {
				// With no instance named, each runtime instance starts the queue if the adapter is
				// deployed there and unloads it otherwise.
				return executeAdapterManagerMBeans((instanceId, mbeanProxy) -> {
					if (adapter.getAdapterQueueDeploy().containsKey(new AdapterQueueDeployPK(adapter.getAdapterId(), instanceId))) {
						((AdapterManagerMBean) mbeanProxy).startQueue(entity.getAdapterId());
					} else {
						((AdapterManagerMBean) mbeanProxy).unloadQueue(entity.getAdapterId());
					}
					return null;
				});
			} else {
				// A named instance is started directly, without consulting the deploy map.
				return metaMBeanProxy.getJmxProxyFactory().executeMBeans(Collections.singleton(instance), 
						metaMBeanProxy.getMbeanName(), AdapterManagerMBean.class, (instanceId, mbeanProxy) -> {
					((AdapterManagerMBean) mbeanProxy).startQueue(entity.getAdapterId());
					return null;
				});
			}
		// Both branches of start return, so control never falls through into dump.
		case "dump":
			if (StringUtils.isBlank(instance)) {
				// Dump returns each instance's dump output as its response, and the all-instances
				// case goes through metaMBeanProxy.execute instead of the runtime instance list.
				return metaMBeanProxy.execute(AdapterManagerMBean.class, 
						(instanceId, mbeanProxy) -> ((AdapterManagerMBean) mbeanProxy).dump(entity.getAdapterId()));
			} else {
				return metaMBeanProxy.getJmxProxyFactory().executeMBeans(Collections.singleton(instance), 
						metaMBeanProxy.getMbeanName(), AdapterManagerMBean.class, (instanceId, mbeanProxy) -> 
						((AdapterManagerMBean) mbeanProxy).dump(entity.getAdapterId()));
			}
		case "stop":
			if (StringUtils.isBlank(instance)) {
				return executeAdapterManagerMBeans((instanceId, mbeanProxy) -> {
					if (adapter.getAdapterQueueDeploy().containsKey(new AdapterQueueDeployPK(adapter.getAdapterId(), instanceId))) {
						((AdapterManagerMBean) mbeanProxy).stopQueue(entity.getAdapterId());
					} else {
						((AdapterManagerMBean) mbeanProxy).unloadQueue(entity.getAdapterId());
					}
					return null;
				});
			} else {
				return metaMBeanProxy.getJmxProxyFactory().executeMBeans(Collections.singleton(instance), 
						metaMBeanProxy.getMbeanName(), AdapterManagerMBean.class, (instanceId, mbeanProxy) -> {
					((AdapterManagerMBean) mbeanProxy).stopQueue(entity.getAdapterId());
					return null;
				});
			}			
		default:
			break;
		}
		// An unknown command contacts no instance and yields an empty list.
		return new ArrayList<>(0);
	}
	
	/**
	 * The adapter argument acts as a filter: a blank instance id means all runtime instances, and
	 * a blank status info means snapshots of any status are kept.
	 */
	public List<QueueSnapshot> getSnapshots(Collection<Adapter> entities, Adapter adapter) throws Exception {
		// Synchronized because pool threads add to this list concurrently.
		List<QueueSnapshot> queueSnapshots = Collections.synchronizedList(new LinkedList<>());
		Collection<String> instanceIds = StringUtils.isBlank(adapter.getInstanceId()) ?
				metaMBeanProxy.getJmxProxyFactory().getRuntimeInstances() : Collections.singleton(adapter.getInstanceId()); 
		// One count per adapter and instance pair, e.g. 3 adapters on 2 instances give 6; each
		// task counts down in finally and a rejected submission counts down at once, so the wait
		// below can finish.
		CountDownLatch doneSignal = new CountDownLatch(entities.size() * instanceIds.size());
		for (Adapter entity : entities) {
			for (String instanceId : instanceIds) {
				try {
					ThreadPoolManager.executorService.execute(() -> {
						try {
							// Classes resolved on this pool thread then come from the loader that
							// loaded JmxBatchExecute.
							Thread.currentThread().setContextClassLoader(JmxBatchExecute.class.getClassLoader());			
							QueueSnapshot queueSnapshot = metaMBeanProxy.getJmxProxyFactory()
									.getMBeanProxy(instanceId, metaMBeanProxy.getMbeanName(), AdapterManagerMBean.class)
									.getSnapshot(entity.getAdapterId());
							if (null != queueSnapshot && (StringUtils.isBlank(adapter.getStatusInfo()) 
									|| Objects.equals(adapter.getStatusInfo(), queueSnapshot.getStatus()))) {
								queueSnapshots.add(queueSnapshot);
							}
						} catch (Throwable t) {
							// A failing pair is only logged, so its snapshots are missing from the
							// result while the others are still returned.
							if (logger.isWarnEnabled()) {
								logger.warn(t.getMessage(), t);
							}
						} finally {
							doneSignal.countDown();
						}
					});
				} catch (RejectedExecutionException e) {
					doneSignal.countDown();
				}
			}
		}
		// Blocks with no timeout until every pair has counted down, so one JMX call that never
		// returns holds up the caller.
		doneSignal.await();
		// Orders by queue id and then by instance id, so snapshots of one queue from different
		// instances sit next to each other.
		Collections.sort(queueSnapshots, new Comparator<QueueSnapshot>() {
			@Override
			public int compare(QueueSnapshot o1, QueueSnapshot o2) {
				int ret = o1.getQueueId().compareTo(o2.getQueueId());
				if (0 != ret) {
					return ret;
				}
				return o1.getInstanceId().compareTo(o2.getInstanceId());
			}
		});
		return queueSnapshots;
	}
	
	/**
	 * These lookups forward to the AdapterRepository installed by the setter.
	 */
	public List<Property> getPropertyKeys(String adapterType, boolean orderByKey) {
		return ((AdapterRepository) repository).getProperties(adapterType, orderByKey);
	}

	public List<Adapter> referencingOperation(String operationId) {
		return ((AdapterRepository) repository).referencingOperation(operationId);
	}
	
	public List<Adapter> referencingRecord(String recordId) {
		return ((AdapterRepository) repository).referencingRecord(recordId);
	}

	public List<Adapter> referencingActivity(String activityId) {
		return ((AdapterRepository) repository).referencingActivity(activityId);
	}
	
	/**
	 * Runs the batch on every runtime instance the factory reports, against the MBean name held by
	 * metaMBeanProxy, and returns the per-instance results.
	 */
	protected List<InstanceResult> executeAdapterManagerMBeans(JmxBatchExecute execute) {
		return metaMBeanProxy.getJmxProxyFactory().executeMBeans(metaMBeanProxy.getJmxProxyFactory().getRuntimeInstances(), 
				metaMBeanProxy.getMbeanName(), AdapterManagerMBean.class, execute);
	}
}
