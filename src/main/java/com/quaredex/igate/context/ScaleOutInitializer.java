/*
 * Registers the running node as a scale-out copy of a template instance, and removes that copy
 * again. When igate.cloud.namePreFix is set, initialize reads the template and builds a new
 * Instance named by the igate.name system property. It copies the template's properties and its
 * connector, adapter-queue and job deploy rows under the new id, and saves them all in one
 * transaction before the parent initialization runs. If that parent initialization throws, or at
 * shutdown, deleteGeneratedInstance removes the rows keyed by igate.name.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.repository.meta.AdapterQueueDeploy;
import com.quaredex.igate.repository.meta.ConnectorDeploy;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.InstanceProperty;
import com.quaredex.igate.repository.meta.InstancePropertyPK;
import com.quaredex.igate.repository.meta.JobDeploy;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class ScaleOutInitializer extends JmxListener {
	/**
	 * Each of these fields is read from a JVM system property; an unset property leaves the String
	 * null, and initialize treats a blank value as not given.
	 */
	@Value("#{systemProperties['igate.cloud.namePreFix']}")
	private String namePreFix;
	@Value("#{systemProperties['igate.cloud.container']}")
	private String container;
	@Value("#{systemProperties['igate.cloud.jmxUrl']}")
	private String jmxUrl;
	@Value("#{systemProperties['igate.cloud.jmxPort']}")
	private String jmxPort;
	@Value("#{systemProperties['igate.cloud.clusterPort']}")
	private String clusterPort;
	@Value("#{systemProperties['igate.cloud.clusterInitialHost']}")
	private String clusterInitialHost;
	@Value("#{systemProperties['igate.cloud.externalAddress']}")
	private String externalAddress;
	/**
	 * Defaults to false when the property is missing; when true, each row is written with save,
	 * which inserts, instead of saveOrUpdate, which also updates a row that already has the same
	 * key.
	 */
	@Value("#{systemProperties['igate.cloud.onlyInsert']?:'false'}")
	private boolean onlyInsert;

	@Override
	@PostConstruct
	public void initialize() throws NumberFormatException, IOException {
		// A null prefix turns scale-out off: no row is created here, and deleteGeneratedInstance
		// does nothing either.
		if(null != namePreFix) {
			Instance templateInstance = getInstanceTemplate();
			final Instance newInstance = new Instance();
			newInstance.setInstanceId(System.getProperty("igate.name"));
			newInstance.setInstanceType(templateInstance.getInstanceType());
			newInstance.setDownStatus(templateInstance.getDownStatus());
			// Resolving the local address can throw UnknownHostException, an IOException, and it
			// does so before anything is written.
			newInstance.setInstanceAddress(InetAddress.getLocalHost().getHostAddress());
			newInstance.setLogLevel(templateInstance.getLogLevel());
			newInstance.setInstanceNode(container);
			newInstance.setInstanceProperty(new HashMap<>());

			// The template's own property objects are re-keyed to the new id and put in the new
			// map, so the template's loaded properties change in memory; socket.offset and
			// cluster.group were already removed by getInstanceTemplate and are not copied.
			for(InstanceProperty instanceProperty : templateInstance.getInstanceProperty().values()) {
				instanceProperty.getPk().setInstanceId(newInstance.getInstanceId());
				newInstance.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
			}
			
			// The JMX URL comes from igate.cloud.jmxUrl when that is not blank, otherwise from the
			// copied template value, and only when neither exists from the placeholder pattern
			// below.
			if(StringUtils.isNotBlank(jmxUrl)) {
				InstanceProperty instanceProperty = new InstanceProperty();
				instanceProperty.setPk(new InstancePropertyPK(newInstance.getInstanceId(), "jmx.service.url"));
				instanceProperty.setPropertyValue(jmxUrl);
				newInstance.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
			} else if(null == newInstance.getInstanceProperty().get(new InstancePropertyPK(newInstance.getInstanceId(), "jmx.service.url"))) {
				InstanceProperty instanceProperty = new InstanceProperty();
				instanceProperty.setPk(new InstancePropertyPK(newInstance.getInstanceId(), "jmx.service.url"));
				instanceProperty.setPropertyValue("service:jmx:jmxmp://{host}:{port}");
				newInstance.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
			}
			if(StringUtils.isNotBlank(jmxPort)) {
				InstanceProperty instanceProperty = new InstanceProperty();
				instanceProperty.setPk(new InstancePropertyPK(newInstance.getInstanceId(), "jmx.service.port"));
				instanceProperty.setPropertyValue(jmxPort);
				newInstance.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
			}
			if(StringUtils.isNotBlank(clusterPort)) {
				InstanceProperty instanceProperty = new InstanceProperty();
				instanceProperty.setPk(new InstancePropertyPK(newInstance.getInstanceId(), "cluster.port"));
				instanceProperty.setPropertyValue(clusterPort);
				newInstance.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
			}
			if(StringUtils.isNotBlank(clusterInitialHost)) {
				InstanceProperty instanceProperty = new InstanceProperty();
				instanceProperty.setPk(new InstancePropertyPK(newInstance.getInstanceId(), "cluster.initialHost"));
				instanceProperty.setPropertyValue(clusterInitialHost);
				newInstance.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
			}
			if(StringUtils.isNotBlank(externalAddress)) {
				InstanceProperty instanceProperty = new InstanceProperty();
				instanceProperty.setPk(new InstancePropertyPK(newInstance.getInstanceId(), "externalAddress"));
				instanceProperty.setPropertyValue(externalAddress);
				newInstance.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
			}
			{
				// Always added, so every generated instance carries igate.scaleout=true whatever
				// the template holds.
				InstanceProperty instanceProperty = new InstanceProperty();
				instanceProperty.setPk(new InstancePropertyPK(newInstance.getInstanceId(), "igate.scaleout"));
				instanceProperty.setPropertyValue(Boolean.TRUE.toString());
				newInstance.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
			}
			
			// The template's deploy rows are read before the transaction starts; inside it each
			// row is re-keyed to the new id, so the new node gets the same connectors, adapter
			// queues and jobs.
			final List<ConnectorDeploy> connectorDeploies = getConnectorDeploies(templateInstance.getInstanceId());
			final List<AdapterQueueDeploy> adapterDeploies = getAdapterQueueDeploies(templateInstance.getInstanceId());
			final List<JobDeploy> jobDeploies = getJobDeploies(templateInstance.getInstanceId());
			
			// The instance and all copied deploy rows are written in one transaction, so a runtime
			// exception rolls them back together.
			transactionTemplate.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					if(onlyInsert) {
						hibernateTemplate.save(newInstance);
					} else {
						hibernateTemplate.saveOrUpdate(newInstance);
					}
					
					for(ConnectorDeploy connectorDeploy : connectorDeploies) {
						connectorDeploy.getPk().setInstanceId(newInstance.getInstanceId());
						if(onlyInsert) {
							hibernateTemplate.save(connectorDeploy);
						} else {
							hibernateTemplate.saveOrUpdate(connectorDeploy);
						}
					}
					
					for(AdapterQueueDeploy adapterDeploy : adapterDeploies) {
						adapterDeploy.getPk().setInstanceId(newInstance.getInstanceId());
						if(onlyInsert) {
							hibernateTemplate.save(adapterDeploy);
						} else {
							hibernateTemplate.saveOrUpdate(adapterDeploy);
						}
					}
					
					for(JobDeploy jobDeploy : jobDeploies) {
						jobDeploy.getPk().setInstanceId(newInstance.getInstanceId());
						if(onlyInsert) {
							hibernateTemplate.save(jobDeploy);
						} else {
							hibernateTemplate.saveOrUpdate(jobDeploy);
						}
					}
					return null;
				}
			});
		}
		// Parent initialization runs only after the rows exist; if it fails, the generated rows
		// are deleted and the same throwable is rethrown, so startup still fails.
		try {
			super.initialize();
		} catch(Throwable t) {
			deleteGeneratedInstance();
			throw t;
		}
	}

	@Override
	@PreDestroy
	public void shutdown() {
		// The finally block removes the generated rows even when the parent shutdown throws.
		try {
			super.shutdown();
		} finally {
			deleteGeneratedInstance();
		}
	}

	/**
	 * Among instances of type 'T' whose id starts with the prefix, takes the lowest id: with
	 * prefix node and templates nodeB and nodeA, nodeA is chosen. Only one row is fetched; if none
	 * match, get(0) throws IndexOutOfBoundsException.
	 */
	protected Instance getInstanceTemplate() {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(Instance.class);
		detachedCriteria.add(Restrictions.like("instanceId", namePreFix, MatchMode.START));
		detachedCriteria.add(Restrictions.eq("instanceType", 'T'));
		detachedCriteria.addOrder(Order.asc("instanceId"));
		Instance instance = (Instance) hibernateTemplate.findByCriteria(detachedCriteria, -1, 1).get(0);
		instance.setDownStatus('N');
		// These removals key on the template's own id, so they must happen before initialize
		// re-keys the properties to the new id.
		instance.getInstanceProperty().remove(new InstancePropertyPK(instance.getInstanceId(), "socket.offset"));
		instance.getInstanceProperty().remove(new InstancePropertyPK(instance.getInstanceId(), "cluster.group"));
		return instance;
	}
	
	/**
	 * Returns every connector deploy row whose key holds the given id, or an empty list.
	 */
	protected List<ConnectorDeploy> getConnectorDeploies(String instanceId) {
		return (List<ConnectorDeploy>) hibernateTemplate.findByCriteria(DetachedCriteria.forClass(ConnectorDeploy.class).add(Restrictions.eq("pk.instanceId", instanceId)));
	}
	
	protected List<AdapterQueueDeploy> getAdapterQueueDeploies(String instanceId) {
		return (List<AdapterQueueDeploy>) hibernateTemplate.findByCriteria(DetachedCriteria.forClass(AdapterQueueDeploy.class).add(Restrictions.eq("pk.instanceId", instanceId)));
	}

	protected List<JobDeploy> getJobDeploies(String instanceId) {
		return (List<JobDeploy>) hibernateTemplate.findByCriteria(DetachedCriteria.forClass(JobDeploy.class).add(Restrictions.eq("pk.instanceId", instanceId)));
	}

	/**
	 * Finds the instance named by igate.name; if no such row exists, nothing is deleted.
	 */
	protected void deleteGeneratedInstance() {
		if(null != namePreFix) {
			final Instance newInstance = hibernateTemplate.get(Instance.class, System.getProperty("igate.name"));
			if(null != newInstance) {
				final List<ConnectorDeploy> connectorDeploies = getConnectorDeploies(newInstance.getInstanceId());
				final List<AdapterQueueDeploy> adapterDeploies = getAdapterQueueDeploies(newInstance.getInstanceId());
				final List<JobDeploy> jobDeploies = getJobDeploies(newInstance.getInstanceId());
				
				// Deletes jobs, then adapter queues, then connectors, then the instance itself,
				// which is the reverse of the order initialize saved them.
				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(TransactionStatus status) {
						for(JobDeploy jobDeploy : jobDeploies) {
							hibernateTemplate.delete(jobDeploy);
						}
						
						for(AdapterQueueDeploy adapterDeploy : adapterDeploies) {
							hibernateTemplate.delete(adapterDeploy);
						}
						
						for(ConnectorDeploy connectorDeploy : connectorDeploies) {
							hibernateTemplate.delete(connectorDeploy);
						}
						
						hibernateTemplate.delete(newInstance);
						return null;
					}
				});
			}
		}
	}
	
}
