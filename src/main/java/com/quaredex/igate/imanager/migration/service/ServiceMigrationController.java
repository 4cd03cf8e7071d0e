/*
 * Exports and imports service definitions. On export, makeMigrationRequest formalizes each service
 * and attaches its recognize rows. Unless the list came from a search, it also collects the
 * records, activities, operations, queries and services the service refers to. On import,
 * saveMigrationRequest writes every service and replaces its recognize rows inside one
 * transaction, then runs the deferred update tasks once that transaction has returned.
 * loadMigrationRequest then fires the after-insert, update and delete hooks and merges the
 * per-instance results. Load depends on the previous service and previous recognize rows that save
 * stores on each entity, so save must run first.
 */
package com.quaredex.igate.imanager.migration.service;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.activity.ActivityService;
import com.quaredex.igate.imanager.migration.MigrationController;
import com.quaredex.igate.imanager.migration.MigrationUtil;
import com.quaredex.igate.imanager.migration.ServiceMigrationEntity;
import com.quaredex.igate.imanager.operation.OperationService;
import com.quaredex.igate.imanager.query.QueryService;
import com.quaredex.igate.imanager.record.RecordService;
import com.quaredex.igate.imanager.service.ServiceService;
import com.quaredex.igate.imanager.servicerecognize.ServiceRecognizeService;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.igate.repository.meta.ReferenceMapping;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.repository.meta.ServiceRecognize;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.service.MetaService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.validation.MapBindingResult;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 서비스 엔티티 마이그레이션 컨트롤러
 *  
 */
@Controller
@RequestMapping(ServiceMigrationController.URI)
public class ServiceMigrationController extends MigrationController<String, Service, ServiceMigration> {
	/**
	 * Base path of this controller; the receiving endpoint is this path plus /recv.
	 */
	public static final String URI = "/igate/migration/service";
	
	/**
	 * Bound to the bean named metaTemplate; used for the recognize named query and for saving
	 * recognize rows.
	 */
	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;
	
	/**
	 * The activity, operation, query and record services are passed to MigrationUtil to resolve
	 * what a service refers to.
	 */
	@Autowired
	protected ActivityService activityService;
	
	@Autowired
	protected OperationService operationService;
	
	@Autowired
	protected QueryService queryService;
	
	@Autowired
	protected RecordService recordService;
	
	/**
	 * Deletes old recognize rows on save and fires their after-change hooks on load.
	 */
	@Autowired
	protected ServiceRecognizeService serviceRecognizeService;
	
	/**
	 * Hands the Service entity class to the generic base controller.
	 */
	public ServiceMigrationController() {
		super(Service.class);
	}
	
	@Override
	protected String getRecvURI() {
		return URI + "/recv";
	}

	@Override
	protected String getPK(String pk) {
		return pk;
	}

	@Override
	protected ServiceMigration makeMigrationRequest(List<Service> deployments,
			boolean searched) throws Exception {
		ServiceMigration migrationRequest = new ServiceMigration();
		
		// Sized to the input so each service adds exactly one entity.
		ArrayList<ServiceMigrationEntity> migrations = new ArrayList<ServiceMigrationEntity>(deployments.size());
		
		for (Service service : deployments) {
			// Runtime exceptions and errors pass through untouched; any other throwable from
			// formalize is wrapped in a RuntimeException.
			try {
				cachedPrivilegedMetaService.formalize(service);
			} catch (RuntimeException e) {
				throw e;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new RuntimeException(e);	
			}
			
			ServiceMigrationEntity entity = new ServiceMigrationEntity();
			
			entity.setService(service);
			// Recognize rows are fetched by the service's adapter ID and service ID and shipped
			// with the service.
			entity.setServiceRecognizes((List<ServiceRecognize>) hibernateTemplate.findByNamedQueryAndNamedParam(
					"serviceRecognize.select", 
					new String[] {"adapterId", "serviceId"}, 
					new Object[] {service.getAdapterId(), service.getServiceId()}));
			// Each reference set starts empty as a TreeSet, so collected references are kept
			// sorted and deduplicated by their ordering.
			entity.setReferRecords(new TreeSet<>());
			entity.setReferActivitys(new TreeSet<>());
			entity.setReferOperations(new TreeSet<>());
			entity.setReferQueries(new TreeSet<>());
			entity.setReferServices(new TreeSet<>());
			// For searched deployments reference analysis is skipped, and every reference set is
			// exported empty.
			if (!searched) {
				if (null != service.getRequestRecordObject()) {
					MigrationUtil.analyzeRecord(entity.getReferRecords(), service.getRequestRecordObject(), recordService);
				}
				if (null != service.getResponseRecordObject()) {
					MigrationUtil.analyzeRecord(entity.getReferRecords(), service.getResponseRecordObject(), recordService);
				}
				if (null != service.getOperationObject()) {
					// Records used by mapping rules are found by walking every mapping detail of
					// every reference mapping on the service's operation.
					for (ReferenceMapping referenceMapping : service.getOperationObject().getReferenceMappings()) {
						for (MappingDetail mappingDetail : referenceMapping.getMappingObject().getMappingDetails()) {
							MigrationUtil.analyzeMappingRule(entity.getReferRecords(), mappingDetail.getMappingRuleObject(), recordService);
						}
					}
					MigrationUtil.analyzeOperation(entity.getReferActivitys(), service.getOperationObject(), activityService);
					MigrationUtil.analyzeOperation(entity.getReferOperations(), service.getOperationObject(), operationService);
					MigrationUtil.analyzeOperation(entity.getReferQueries(), service.getOperationObject(), queryService);
					// The meta service is cast to ServiceService so referenced services can be
					// collected; the cast fails at run time if it is another type.
					MigrationUtil.analyzeOperation(entity.getReferServices(), service.getOperationObject(), (ServiceService)cachedPrivilegedMetaService);
				}
			}
			
			migrations.add(entity);
		}
		
		// The condition holds only for exactly one service, which names the file after its service
		// ID; zero or several services give "SVC". For example, one service "A01" yields
		// makeFileName("A01") and three yield makeFileName("SVC").
		migrationRequest.setName(makeFileName(!migrations.isEmpty() && migrations.size() <= 1 ? migrations.get(0).getService().getServiceId() : "SVC"));
		migrationRequest.setServices(migrations);
		
		return migrationRequest;
	}

	@Override
	protected ServiceMigration unmarshalMigrationRequest(byte[] data) throws IOException {
		// The received bytes are read as JSON into a ServiceMigration.
		return (ServiceMigration) JsonMarshaller.unmarshal(data, ServiceMigration.class);
	}
	
	@Override
	protected void saveMigrationRequest(final ServiceMigration m) {
		// Start of the whole save, so the final Commit log covers the transaction and the deferred
		// tasks.
		long startAt = System.currentTimeMillis();
		
		// Tasks returned by update are held here and run only after the transaction callback has
		// returned.
		final List<Runnable> runnables = new LinkedList<>();
		transactionTemplate.execute(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				for (ServiceMigrationEntity entity : m.getServices()) {
					try {
						final long startAt = System.currentTimeMillis();
						Service current = entity.getService();
						if (entity.getService().getOperationObject() != null) {
							Operation operation = entity.getService().getOperationObject();
							operation.setOperationRuleDirty(true);
						}
						// Unformalize gets a fresh binding result and model, and neither is read
						// afterwards.
						cachedPrivilegedMetaService.unformalize(current, new MapBindingResult(new HashMap<String, String>(), "serviceMigrationId"), new ExtendedModelMap());
						// The stored service with the same ID decides between insert and update.
						Service previous = (Service) cachedPrivilegedMetaService.get(entity.getService().getServiceId());
						if (null == previous) {
							cachedPrivilegedMetaService.insert(current);
						} else {
							// The existing recognize rows are loaded by the previous service's
							// keys and kept on the entity so load can compare against them. Then
							// they are deleted before the incoming rows are saved.
							entity.setSourceServiceRecognizes((List<ServiceRecognize>) hibernateTemplate.findByNamedQueryAndNamedParam(
									"serviceRecognize.select", 
									new String[] {"adapterId", "serviceId"}, 
									new Object[] {previous.getAdapterId(), previous.getServiceId()}));
							for (ServiceRecognize serviceRecognize : entity.getSourceServiceRecognizes()) {
								serviceRecognizeService.delete(serviceRecognize);
							}
							// Update may return null, and such entries are skipped when the tasks
							// run.
							runnables.add(cachedPrivilegedMetaService.update(current, previous));
						}
						// Stays null for a new service, which load treats as an insert.
						entity.setSourceService(previous);
						
						if (null != entity.getServiceRecognizes()) {
							for (ServiceRecognize serviceRecognize : entity.getServiceRecognizes()) {
								hibernateTemplate.save(serviceRecognize);
							}
						}
						
						if (logger.isDebugEnabled()) {
							MessageLog.debug(logger, "DMGM0041", "[DMGM0041] {1} elapsed to {2} on {0}", new Object[] { entity.getService().getServiceId(), "Save",
									Long.toString(System.currentTimeMillis() - startAt) });
						}
					} catch (RuntimeException e) {
						throw e;
					} catch (Error e) {
						throw e;
					} catch (Throwable e) {
						throw new RuntimeException(e);
					}
				}
				return null;
			}
		});
		
		// These run after the transaction callback, so a failing task does not undo the saved
		// services.
		for (Runnable runnable : runnables) {
			if (null != runnable) runnable.run();
		}
		
		if (logger.isDebugEnabled()) {
			MessageLog.debug(logger, "DMGM0041", "[DMGM0041] {1} elapsed to {2} on {0}", new Object[] { m.getName(), "Commit", Long.toString(System.currentTimeMillis() - startAt) });
		}
	}
	
	@Override
	protected List<InstanceResult> loadMigrationRequest(ServiceMigration m) {
		// Holds the model of the first service; its response list receives the merged results.
		ExtendedModelMap base = null;
		
		List<List<InstanceResult>> all = new LinkedList<>();
		for (ServiceMigrationEntity entity : m.getServices()) {
			ExtendedModelMap current = new ExtendedModelMap();
			Service previous = entity.getSourceService();
			try {
				// Incoming rows that have no source row with the same primary key.
				TreeSet<ServiceRecognize> inserted = new TreeSet<>();
				// pairs of (new, source); arrays are not comparable, so a plain list is used
				List<ServiceRecognize[]> updated = new LinkedList<>();
				// Source rows keyed by primary key; each incoming row with a matching key is
				// removed and paired as an update, and whatever is left is deleted. For example,
				// source keys {A,B} and incoming keys {B,C} give B updated, C inserted and A
				// deleted.
				TreeMap<RecognizePK, ServiceRecognize> deleted = new TreeMap<>();
				
				if (null != entity.getSourceServiceRecognizes()) {
					for (ServiceRecognize serviceRecognize : entity.getSourceServiceRecognizes()) {
						deleted.put(serviceRecognize.getPk(), serviceRecognize);
					}
				}
				if (null != entity.getServiceRecognizes()) {
					for (ServiceRecognize serviceRecognize : entity.getServiceRecognizes()) {
						ServiceRecognize sourceServiceRecognize = deleted.remove(serviceRecognize.getPk());
						if (null != sourceServiceRecognize) {
							updated.add(new ServiceRecognize[] { serviceRecognize, sourceServiceRecognize });
						} else {
							inserted.add(serviceRecognize);
						}
					}
				}
				// Hooks fire in this order: inserts, updates, deletes, then the service itself.
				for (ServiceRecognize serviceRecognize : inserted) {
					serviceRecognizeService.afterInserted(serviceRecognize, current);
				}
				for (ServiceRecognize[] serviceRecognize : updated) {
					serviceRecognizeService.afterUpdated(serviceRecognize[0], serviceRecognize[1], current);
				}
				for (ServiceRecognize serviceRecognize : deleted.values()) {
					serviceRecognizeService.afterDeleted(serviceRecognize, current);
				}
				
				// A null source service means save inserted this service.
				if (null == previous) {
					cachedPrivilegedMetaService.afterInserted(entity.getService(), current);
				} else {
					cachedPrivilegedMetaService.afterUpdated(entity.getService(), previous, current);
				}
			} catch (Throwable e) {
				// Any failure for this service becomes a failed result for every target instance.
				// An IGateException reports its message, and any other throwable reports its
				// toString.
				List<InstanceResult> instances = new LinkedList<>();
				String response = e instanceof IGateException ? e.getMessage() : e.toString();
				for (String instanceId : cachedPrivilegedMetaService.getTargetInstances()) {
					InstanceResult instance = new InstanceResult();
					instance.setInstanceId(instanceId);
					instance.setResponse(response);
					instance.setSuccess(false);
					instances.add(instance);
				}
				current.addAttribute("response", instances);
			}
			// The first service's results are the base; later ones are merged into it. An empty
			// service list leaves base null, and an empty result is returned.
			if (null == base) {
				base = current;
			} else {
				// Later services' response lists are gathered to be merged into the base list.
				all.add((List<InstanceResult>) current.get("response"));
			}
		}
		
		if (null == base) {
			return new ArrayList<InstanceResult>();
		}
		// Folds every later service's instance results into the first service's list.
		MetaService.mergeInstanceResult((List<InstanceResult>) base.get("response"), all);
		
		// The same list object held in the base model, now carrying the merged results.
		return (List<InstanceResult>) base.get("response");
	}
}
