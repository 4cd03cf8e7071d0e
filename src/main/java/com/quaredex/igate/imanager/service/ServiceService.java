/*
 * Maintains service metadata together with the request record, response record and operation that
 * a service embeds, keeping all of them consistent through load, validation, write and
 * notification. Writes go through saveRecord and findRecord, which pair each new child record with
 * its stored counterpart by record ID and sort the pairs into delete, insert and update lists.
 * Records dropped from a service are not deleted inside the write transaction; update and delete
 * return a Runnable that deletes them later, each in its own transaction. The after* hooks rely on
 * state left on the entity and source by the matching write call, so they must receive those same
 * objects afterwards.
 */
package com.quaredex.igate.imanager.service;

import com.quaredex.igate.imanager.CachedPrivilegedMetaService;
import com.quaredex.igate.imanager.interfaces.InterfaceService;
import com.quaredex.igate.imanager.operation.OperationService;
import com.quaredex.igate.imanager.record.RecordService;
import com.quaredex.igate.imanager.servicerecognize.ServiceRecognizeService;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.repository.meta.ServiceRecognize;
import com.quaredex.imanager.common.property.PropertyService;
import com.quaredex.imanager.repository.InstanceResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.MapBindingResult;

@org.springframework.stereotype.Service
public class ServiceService extends CachedPrivilegedMetaService<String, com.quaredex.igate.repository.meta.Service> {
	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;
	@Autowired
	@Qualifier("metaTransaction")
	protected HibernateTransactionManager hibernateTransactionManager;
	@Autowired
	protected RecordService recordService;
	@Autowired
	protected OperationService operationService;
	@Autowired
	protected InterfaceService interfaceService;
	@Autowired
	protected ServiceRecognizeService serviceRecognizeService;
	/**
	 * Adapter ID read from the "IgtOption.Runtime"/"Adapter" property; a service carries an
	 * operation object only when its adapter ID equals this value, and a null setting matches only
	 * services whose adapter ID is also null.
	 */
	protected String iGateAdapter;

	public ServiceService() {
		super("service", 3);
	}

	/**
	 * Children are formalized before the service itself, and each is skipped when its object is
	 * absent.
	 */
	@Override
	public void formalize(Service entity) throws Exception {
		if (null != entity.getRequestRecordObject()) {
			recordService.formalize(entity.getRequestRecordObject());
		}
		if (null != entity.getResponseRecordObject()) {
			recordService.formalize(entity.getResponseRecordObject());
		}
		if (null != entity.getOperationObject()) {
			operationService.formalize(entity.getOperationObject());
		}
		super.formalize(entity);
	}

	/**
	 * Child validation runs only when the caller passed a binding result and the service passed
	 * base validation without errors.
	 */
	@Override
	public void unformalize(Service entity, BindingResult bindingResult, Model model) throws Exception {
		super.unformalize(entity, bindingResult, model);
		// Each child first takes the service's privilege, private flag, meta domain and group,
		// then is validated against its own MapBindingResult named after the service field; any
		// child error becomes a single EMGM0011 error on that field (requestRecordId,
		// responseRecordId or operationId) of the outer result.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			if (null != entity.getRequestRecordObject()) {
				Record record = entity.getRequestRecordObject();
				record.setPrivilegeId(entity.getPrivilegeId());
				record.setPrivateYn(entity.getPrivateYn());
				record.setMetaDomain(entity.getMetaDomain());
				record.setRecordGroup(entity.getServiceGroup());
				MapBindingResult tbindingResult = new MapBindingResult(new HashMap<>(), "requestRecordId");
				recordService.unformalize(record, tbindingResult, new ExtendedModelMap());
				if (0 != tbindingResult.getErrorCount()) {
					bindingResult.rejectValue(tbindingResult.getObjectName(),
						"EMGM0011", new String[] { tbindingResult.getObjectName() },
						"[EMGM0011] Invalid object at {0}");
				}
			}
			if (null != entity.getResponseRecordObject()) {
				Record record = entity.getResponseRecordObject();
				record.setPrivilegeId(entity.getPrivilegeId());
				record.setPrivateYn(entity.getPrivateYn());
				record.setMetaDomain(entity.getMetaDomain());
				record.setRecordGroup(entity.getServiceGroup());
				MapBindingResult tbindingResult = new MapBindingResult(new HashMap<>(), "responseRecordId");
				recordService.unformalize(record, tbindingResult, new ExtendedModelMap());
				if (0 != tbindingResult.getErrorCount()) {
					bindingResult.rejectValue(tbindingResult.getObjectName(),
						"EMGM0011", new String[] { tbindingResult.getObjectName() },
						"[EMGM0011] Invalid object at {0}");
				}
			}
			// An operation is kept only when an operation ID is set and the adapter is the
			// configured one, so stale operation data from a form is discarded before validation
			// and saving.
			if (null == entity.getOperationId() || !Objects.equals(iGateAdapter, entity.getAdapterId())) {
				entity.setOperationObject(null);
			}
			if (null != entity.getOperationObject()) {
				Operation operation = entity.getOperationObject();
				operation.setPrivilegeId(entity.getPrivilegeId());
				operation.setPrivateYn(entity.getPrivateYn());
				operation.setOperationGroup(entity.getServiceGroup());
				MapBindingResult tbindingResult = new MapBindingResult(new HashMap<>(), "operationId");
				operationService.unformalize(operation, tbindingResult, new ExtendedModelMap());
				if (0 != tbindingResult.getErrorCount()) {
					bindingResult.rejectValue(tbindingResult.getObjectName(),
						"EMGM0011", new String[] { tbindingResult.getObjectName() },
						"[EMGM0011] Invalid object at {0}");
				}
			}
		}
	}

	/**
	 * Attaches the child objects to the loaded service; a null result from the base lookup is
	 * returned unchanged.
	 */
	@Override
	public Service get(String id) {
		Service service = super.get(id);
		if (null != service) {
			if (null != service.getRequestRecordId()) {
				service.setRequestRecordObject(recordService.get(service.getRequestRecordId()));
			}
			// When request and response share one record ID, the response object is not loaded
			// separately.
			if (null != service.getResponseRecordId() && !service.getResponseRecordId().equals(service.getRequestRecordId())) {
				service.setResponseRecordObject(recordService.get(service.getResponseRecordId()));
			}
			if (Objects.equals(iGateAdapter, service.getAdapterId())) {
				if (null != service.getOperationId()) {
					service.setOperationObject(operationService.get(service.getOperationId()));
				}
			}
		}
		return service;
	}

	/**
	 * Evicts the service and then each attached child from the caches.
	 */
	@Override
	public void evict(Service entity) {
		super.evict(entity);
		if (null != entity.getRequestRecordObject()) {
			recordService.evict(entity.getRequestRecordObject());
		}
		if (null != entity.getResponseRecordObject()) {
			recordService.evict(entity.getResponseRecordObject());
		}
		if (null != entity.getOperationObject()) {
			operationService.evict(entity.getOperationObject());
		}
	}

	/**
	 * Records are saved first, then the operation is marked embedded and inserted, and the service
	 * row is written last.
	 */
	@Override
	@Transactional("metaTransaction")
	public void insert(Service entity) throws Exception {
		// With no source, findRecord compares against stored records, so a record ID that already
		// exists is updated instead of inserted.
		saveRecord(entity, null);
		if (null != entity.getOperationObject()) {
			entity.getOperationObject().setEmbedded(true);
			operationService.insert(entity.getOperationObject());
		}
		super.insert(entity);
	}

	/**
	 * Returns a Runnable that deletes records the service no longer uses; the caller runs it after
	 * this transaction, and each deletion opens its own transaction.
	 */
	@Override
	@Transactional("metaTransaction")
	public Runnable update(Service entity, Service source) throws Exception {
		Collection<Record> records = saveRecord(entity, source);
		if (null != entity.getOperationObject()) {
			entity.getOperationObject().setEmbedded(true);
			if (null != source.getOperationObject()) {
				operationService.evict(source.getOperationObject());
				operationService.update(entity.getOperationObject(), source.getOperationObject());
			} else {
				operationService.insert(entity.getOperationObject());
			}
		}
		// The cached source is evicted before the base update so the stale copy is not served
		// afterwards.
		super.evict(source);
		super.update(entity, source);
		// On an adapter change, each recognize row of the old adapter is deleted and recreated
		// under the new adapter with the same telegram value; the old rows stay on source and the
		// new rows on entity for afterUpdated.
		if (!Objects.equals(entity.getAdapterId(), source.getAdapterId())) {
			entity.setServiceRecognizes(new LinkedList<>());
			source.setServiceRecognizes((List<ServiceRecognize>) hibernateTemplate.findByNamedQueryAndNamedParam("serviceRecognize.select", new String[] { "adapterId", "serviceId" },
				new Object[] { source.getAdapterId(), source.getServiceId() }));
			for (ServiceRecognize serviceRecognize : source.getServiceRecognizes()) {
				hibernateTemplate.delete(serviceRecognize);
				ServiceRecognize nServiceRecognize = new ServiceRecognize();
				nServiceRecognize.setPk(new RecognizePK(entity.getAdapterId(), serviceRecognize.getPk().getTelegramValue()));
				nServiceRecognize.setServiceId(entity.getServiceId());
				hibernateTemplate.save(nServiceRecognize);
				entity.getServiceRecognizes().add(nServiceRecognize);
			}
		}
		// The reference check runs after the base update, so this service no longer counts as a
		// referrer; the old operation is removed only when nothing else points to it.
		if (null == entity.getOperationObject() && null != source.getOperationObject() && referencingOperation(source.getOperationObject().getOperationId()).size() <= 0) {
			operationService.delete(source.getOperationObject());
		}
		return () -> runRecordDelete(records);
	}

	/**
	 * Deletes recognize rows first, then the service, then the operation if it is now
	 * unreferenced; the records are returned for deferred deletion.
	 */
	@Override
	@Transactional("metaTransaction")
	public Runnable delete(Service entity) throws Exception {
		// The loaded recognize list is kept on the entity because afterDeleted sends one
		// notification per row.
		entity.setServiceRecognizes((List<ServiceRecognize>) hibernateTemplate.findByNamedQueryAndNamedParam("serviceRecognize.select", new String[] { "adapterId", "serviceId" },
			new Object[] { entity.getAdapterId(), entity.getServiceId() }));
		for (ServiceRecognize serviceRecognize : entity.getServiceRecognizes()) {
			serviceRecognizeService.delete(serviceRecognize);
		}
		super.delete(entity);
		if (null != entity.getOperationObject() && referencingOperation(entity.getOperationObject().getOperationId()).size() <= 0) {
			entity.getOperationObject().setEmbedded(true);
			operationService.delete(entity.getOperationObject());
		}
		// With no entity, every source record lands in the delete list, so all of them are
		// returned.
		Collection<Record> subRecords = saveRecord(null, entity);
		return () -> runRecordDelete(subRecords);
	}

	/**
	 * Notifications for the service go into a separate model; the "response" list of each record
	 * notification is collected and merged into the service's list before the model is copied to
	 * the caller.
	 */
	@Override
	public void afterInserted(Serializable entity, Model model) throws Exception {
		Iterator<Collection<Record[]>> it = findRecord((Service)entity, null).iterator();
		ExtendedModelMap mainModel = new ExtendedModelMap();
		super.afterInserted(entity, mainModel);
		List<List<InstanceResult>> subResults = new LinkedList<>();
		ExtendedModelMap subModel = new ExtendedModelMap();
		// Skips the delete list, which is always empty when no source is given.
		it.next();
		for (Record[] record : it.next()) {
			recordService.afterInserted(record[0], subModel);
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}
		// These records already existed, so their stored copies are evicted and an update
		// notification is sent.
		for (Record[] record : it.next()) {
			recordService.evict(record[1]);
			recordService.afterUpdated(record[0], record[1], subModel);
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}
		if (null != ((Service)entity).getOperationObject()) {
			operationService.afterInserted(((Service)entity).getOperationObject(), subModel);
		}
		// subModel is shared across calls, so each add stores the "response" value current after
		// that call.
		mergeInstanceResult((List<InstanceResult>) mainModel.get("response"), subResults);
		model.addAllAttributes(mainModel);
	}

	/**
	 * Expects the same entity and source objects that update received, since the recognize lists
	 * set there drive the notifications at the end.
	 */
	@Override
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
		Iterator<Collection<Record[]>> it = findRecord((Service)entity, (Service)source).iterator();
		ExtendedModelMap mainModel = new ExtendedModelMap();
		super.afterUpdated(entity, source, mainModel);
		List<List<InstanceResult>> subResults = new LinkedList<>();
		ExtendedModelMap subModel = new ExtendedModelMap();
		// A dropped record is reported as deleted only once it no longer exists; it may still be
		// in use or its deferred deletion may not have run.
		for (Record[] record : it.next()) {
			if (!recordService.isExists(record[1].getRecordId())) {
				recordService.afterDeleted(record[1], subModel);
				subResults.add((List<InstanceResult>)subModel.get("response"));
			}
		}
		for (Record[] record : it.next()) {
			recordService.afterInserted(record[0], subModel);
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}
		for (Record[] record : it.next()) {
			recordService.evict(record[1]);
			recordService.afterUpdated(record[0], record[1], subModel);
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}
		if (null != ((Service)entity).getOperationObject()) {
			if (null != ((Service)source).getOperationObject()) {
				operationService.evict(((Service)source).getOperationObject());
				operationService.afterUpdated(((Service)entity).getOperationObject(), ((Service)source).getOperationObject(), subModel);
			} else {
				operationService.afterInserted(((Service)entity).getOperationObject(), subModel);
			}
		} else if (null != ((Service)source).getOperationObject()) {
			// As in update, the old operation is reported deleted only when it is actually gone.
			if(!operationService.isExists(((Service)source).getOperationObject().getOperationId())) {
				operationService.afterDeleted(((Service)source).getOperationObject(), subModel);
			}
		}
		if (!Objects.equals(((Service)entity).getAdapterId(), ((Service)source).getAdapterId())) {
			for (ServiceRecognize serviceRecognize : ((Service)source).getServiceRecognizes()) {
				serviceRecognizeService.afterDeleted(serviceRecognize, subModel);
			}
			for (ServiceRecognize interfaceRecognize : ((Service)entity).getServiceRecognizes()) {
				serviceRecognizeService.afterInserted(interfaceRecognize, subModel);
			}
		}
		mergeInstanceResult((List<InstanceResult>) mainModel.get("response"), subResults);
		model.addAllAttributes(mainModel);
	}

	/**
	 * Uses the recognize list that delete left on the entity.
	 */
	@Override
	public void afterDeleted(Service entity, Model model) throws Exception {
		Iterator<Collection<Record[]>> it = findRecord(null, entity).iterator();
		ExtendedModelMap mainModel = new ExtendedModelMap();
		super.afterDeleted(entity, mainModel);
		List<List<InstanceResult>> subResults = new LinkedList<>();
		ExtendedModelMap subModel = new ExtendedModelMap();
		// findRecord(null, entity) puts every record into the delete list, so the insert and
		// update lists are never read here.
		for (Record[] record : it.next()) {
			if (!recordService.isExists(record[1].getRecordId())) {
				recordService.afterDeleted(record[1], subModel);
				subResults.add((List<InstanceResult>)subModel.get("response"));
			}
		}
		if (null != entity.getOperationObject()) {
			operationService.afterDeleted(entity.getOperationObject(), subModel);
		}
		for (ServiceRecognize serviceRecognize : entity.getServiceRecognizes()) {
			serviceRecognizeService.afterDeleted(serviceRecognize, subModel);
		}
		mergeInstanceResult((List<InstanceResult>) mainModel.get("response"), subResults);
		model.addAllAttributes(mainModel);
	}

	/**
	 * Moves the service and its children to the entity's group; for each child, a blank object
	 * carrying only the new group is passed as the target and the stored child as the source.
	 */
	@Override
	@Transactional("metaTransaction")
	public void updateGroup(Service entity, Service source) throws Exception {
		super.evict(source);
		super.updateGroup(entity, source);
		if (null != source.getRequestRecordObject()) {
			Record record = new Record();
			record.setRecordGroup(entity.getServiceGroup());
			recordService.evict(source.getRequestRecordObject());
			recordService.updateGroup(record, source.getRequestRecordObject());
		}
		if (null != source.getResponseRecordObject()) {
			Record record = new Record();
			record.setRecordGroup(entity.getServiceGroup());
			recordService.evict(source.getResponseRecordObject());
			recordService.updateGroup(record, source.getResponseRecordObject());
		}
		if (null != source.getOperationObject()) {
			Operation operation = new Operation();
			operation.setOperationGroup(entity.getServiceGroup());
			operationService.evict(source.getOperationObject());
			operationService.updateGroup(operation, source.getOperationObject());
		}
	}

	/**
	 * These lookups cast the repository to ServiceRepository, which setServiceRepository installs.
	 */
	public List<Service> referencingOperation(String operationId) {
		return ((ServiceRepository)repository).referencingOperation(operationId);
	}

	public List<Service> referencingRecord(String recordId) {
		return ((ServiceRepository)repository).referencingRecord(recordId);
	}

	public List<Service> referencingActivity(String activityId) {
		return ((ServiceRepository)repository).referencingActivity(activityId);
	}

	/**
	 * Builds a map from record ID to a pair [new, old], where new comes from entity and old from
	 * source or storage. Pairs with no new record go to delete, pairs with no old record go to
	 * insert, and the rest go to update. The lists are returned in that order. For example, if the
	 * entity uses R1 and R2 and the source uses R2 and R3, the result is delete [R3], insert [R1],
	 * update [R2].
	 */
	private Collection<Collection<Record[]>> findRecord(Service entity, Service source) throws Exception {
		Map<String, Record[]> recordMap =  new HashMap<>();
		if (null != entity) {
			if(null != entity.getResponseRecordObject()) {
				// When request and response share an ID, the map holds one pair, and the request
				// object, put second, wins.
				recordMap.put(entity.getResponseRecordId(), new Record[] { entity.getResponseRecordObject(), null });
			}
			if(null != entity.getRequestRecordObject()) {
				recordMap.put(entity.getRequestRecordId(), new Record[] { entity.getRequestRecordObject(), null });
			}
		}
		if (null != source) {
			if(null != source.getResponseRecordObject()) {
				Record[] records = recordMap.get(source.getResponseRecordId());
				if (null == records) {
					records = new Record[2];
					recordMap.put(source.getResponseRecordId(), records);
				}
				records[1] = source.getResponseRecordObject();
			}
			if(null != source.getRequestRecordObject()) {
				Record[] records = recordMap.get(source.getRequestRecordId());
				if (null == records) {
					records = new Record[2];
					recordMap.put(source.getRequestRecordId(), records);
				}
				records[1] = source.getRequestRecordObject();
			}
		} else {
			// Without a source, the old side is whatever recordService.get returns now; a null
			// result places the pair in insert.
			for(Map.Entry<String, Record[]> entry : recordMap.entrySet()) {
				entry.getValue()[1] = recordService.get(entry.getKey());
			}
		}
		LinkedList<Record[]> delete = new LinkedList<>();
		LinkedList<Record[]> insert = new LinkedList<>();
		LinkedList<Record[]> update = new LinkedList<>();
		for (Record[] value : recordMap.values()) {
			if (null == value[0]) {
				delete.add(value);
			} else if (null == value[1]) {
				insert.add(value);
			} else {
				update.add(value);
			}
		}
		Collection<Collection<Record[]>> ret = new ArrayList<>(3);
		ret.add(delete);
		ret.add(insert);
		ret.add(update);
		return ret;
	}

	/**
	 * Marks every record it touches as embedded and returns the old side of each deleted pair so
	 * the caller can delete them later.
	 */
	private Collection<Record> saveRecord(Service entity, Service source) throws Exception {
		Iterator<Collection<Record[]>> it = findRecord(entity, source).iterator();
		List<Record> ret = new LinkedList<>();
		for (Record[] record : it.next()) {
			record[1].setEmbedded(true);
			ret.add(record[1]);
		}
		for (Record[] record : it.next()) {
			record[0].setEmbedded(true);
			// An inserted pair may still exist in storage under another service, so the stored row
			// is looked up and updated instead of being inserted a second time.
			Record orgRecord = recordService.get(record[0].getRecordId());
			if (orgRecord == null) {
				recordService.insert(record[0]);
			} else {
				recordService.evict(orgRecord);
				recordService.update(record[0], orgRecord);
			}
		}
		// The source copy is evicted before the update so the cache does not keep the old version.
		for (Record[] record : it.next()) {
			record[0].setEmbedded(true);
			recordService.evict(record[1]);
			recordService.update(record[0], record[1]);
		}
		return ret;
	}

	@Autowired
	public void setServiceRepository(ServiceRepository serviceRepository) {
		setRepository(serviceRepository);
	}

	@Autowired
	public void setPropertyService(PropertyService propertyService) {
		// Passes null as the default, so the adapter stays null when the property is missing.
		this.iGateAdapter = propertyService.getProperty("IgtOption.Runtime", "Adapter", (String)null);
	}

	/**
	 * Each record is deleted and committed in its own transaction, so one failure does not stop
	 * the rest of the loop.
	 */
	private void runRecordDelete(Collection<Record> subRecords) {
		DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
		for (Record record : subRecords) {
			try {
				TransactionStatus transactionStatus = hibernateTransactionManager.getTransaction(transactionDefinition);
				try {
					recordService.delete(record);
					hibernateTransactionManager.commit(transactionStatus);
				} catch (DataIntegrityViolationException e) {
					// An integrity violation keeps the record and is logged only at debug level;
					// other failures are logged as errors.
					if (logger.isDebugEnabled()) {
						logger.debug(record.getRecordId() + ": " + e.getMessage());
					}
				} catch (Throwable e) {
					if (logger.isErrorEnabled()) {
						logger.error(record.getRecordId() + ": " + e.getMessage(), e);
					}
				} finally {
					// Rolls back when the commit did not happen, so a failed deletion leaves no
					// open transaction.
					if (!transactionStatus.isCompleted()) {
						hibernateTransactionManager.rollback(transactionStatus);
					}
				}
			} catch (Throwable e) {
				// Catches failures from getTransaction itself, which happen outside the inner try.
				if (logger.isErrorEnabled()) {
					logger.error(record.getRecordId() + ": " + e.getMessage(), e);
				}
			}
		}
	}
}
