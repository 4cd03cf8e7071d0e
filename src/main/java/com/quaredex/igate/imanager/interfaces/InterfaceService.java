/*
 * Manages interface metadata together with the records and mappings embedded in it, keeping the
 * nested objects in step whenever an interface is read, validated, saved, regrouped or deleted.
 * For each write, findRecord and findMapping pair every nested object by id as new and old and
 * sort the pairs into delete, insert and update groups, which saveRecord and saveMapping apply
 * through RecordService and MappingService. Mappings that are dropped and that no interface still
 * references are deleted in the write transaction. Dropped records are handed back in a Runnable
 * that deletes them one transaction at a time. The after* hooks rebuild the same groups to gather
 * each nested service's "response" results and merge them into the interface's own result, reading
 * state that the write methods left on the same objects.
 */
package com.quaredex.igate.imanager.interfaces;

import com.quaredex.igate.imanager.CachedPrivilegedMetaService;
import com.quaredex.igate.imanager.interfacerecognize.InterfaceRecognizeService;
import com.quaredex.igate.imanager.mapping.MappingService;
import com.quaredex.igate.imanager.record.RecordService;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.InterfaceResponse;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.MappingRuleSource;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.imanager.repository.InstanceResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.MapBindingResult;

@Service
@SuppressWarnings("unchecked")
public class InterfaceService extends CachedPrivilegedMetaService<String, Interface> {
	
	/**
	 * Used directly for the interfaceRecognize.select named query, and for deleting and saving
	 * recognize rows when the adapter changes.
	 */
	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;
	
	/**
	 * Used only by runRecordDelete, which begins and ends a transaction for each record it
	 * deletes.
	 */
	@Autowired
	@Qualifier("metaTransaction")
	protected HibernateTransactionManager hibernateTransactionManager;
	
	@Autowired
	protected RecordService recordService;
	
	@Autowired
	protected MappingService mappingService;
	
	@Autowired
	protected InterfaceRecognizeService interfaceRecognizeService;

	public InterfaceService() {
		super("interface", 3);
	}
	
	/**
	 * Supplies the repository that the referencing* queries cast back to InterfaceRepository.
	 */
	@Autowired
	public void setInterfaceRepository(InterfaceRepository interfaceRepository) {
		setRepository(interfaceRepository);
	}
	
	/**
	 * Formalizes the embedded request record, each response record and each request and response
	 * mapping through its own service before the interface itself; a null nested object is
	 * skipped.
	 */
	@Override
	public void formalize(Interface entity) throws Exception {
		
		if(null != entity.getRequestRecordObject()){
			recordService.formalize(entity.getRequestRecordObject());
		}
		
		for(InterfaceResponse interfaceResponse : entity.getInterfaceResponses()){
			if(null != interfaceResponse.getRecordObject()){
				recordService.formalize(interfaceResponse.getRecordObject());
			}
		}
		
		for(com.quaredex.igate.repository.meta.InterfaceService interfaceService : entity.getInterfaceServices()){
			if(null != interfaceService.getRequestMappingObject()){
				mappingService.formalize(interfaceService.getRequestMappingObject());
			}
			
			if(null != interfaceService.getResponseMappingObject()){
				mappingService.formalize(interfaceService.getResponseMappingObject());
			}
		}
		
		super.formalize(entity);
	}
	
	/**
	 * Runs the base checks first and touches nested objects only when a bindingResult is given and
	 * still has no errors. Each nested record or mapping takes the interface's privilege, privacy
	 * flag and group (records also the meta domain) before its own service validates it.
	 */
	@Override
	public void unformalize(Interface entity, BindingResult bindingResult, Model model) throws Exception {
		super.unformalize(entity, bindingResult, model);
		
		if(null != bindingResult && 0 == bindingResult.getErrorCount()){
			if(null != entity.getRequestRecordObject()){
				
				Record record = entity.getRequestRecordObject();
				record.setPrivilegeId(entity.getPrivilegeId());
				record.setPrivateYn(entity.getPrivateYn());
				record.setMetaDomain(entity.getMetaDomain());
				record.setRecordGroup(entity.getInterfaceGroup());
				
				// Request record errors go into a separate result, so they surface as one EMGM0011
				// rejection on requestRecordId rather than as the record's own field errors.
				MapBindingResult mapBindingResult = new MapBindingResult(new HashMap<>(), "requestRecordId");
				recordService.unformalize(record, mapBindingResult, new ExtendedModelMap());
				if(0 != mapBindingResult.getErrorCount()){
					bindingResult.rejectValue(mapBindingResult.getObjectName(), "EMGM0011", new String[]{mapBindingResult.getObjectName()}, "[EMGM0011] Invalid object at {0}");
				}
			}
			
			// An absent list becomes an empty one, so the loop below and later steps that iterate
			// responses get a list.
			if(null == entity.getInterfaceResponses()){
				entity.setInterfaceResponses(new ArrayList<>(0));
			}
			
			// One result is shared by all responses: with two invalid response records the caller
			// still gets a single EMGM0011 error on interfaceResponses.
			MapBindingResult mapBindingResult = new MapBindingResult(new HashMap<>(), "interfaceResponses");
			for(InterfaceResponse interfaceResponse : entity.getInterfaceResponses()){
				// Each response key takes the interface id, tying new responses to this interface
				// before they are saved.
				interfaceResponse.getPk().setInterfaceId(entity.getInterfaceId());
				if(null != interfaceResponse.getRecordObject()){
					
					Record record = interfaceResponse.getRecordObject();
					record.setPrivilegeId(entity.getPrivilegeId());
					record.setPrivateYn(entity.getPrivateYn());
					record.setMetaDomain(entity.getMetaDomain());
					record.setRecordGroup(entity.getInterfaceGroup());
					
					recordService.unformalize(record, mapBindingResult, new ExtendedModelMap());
				}
			}
			if(0 != mapBindingResult.getErrorCount()){
				bindingResult.rejectValue(mapBindingResult.getObjectName(), "EMGM0011", new String[]{mapBindingResult.getObjectName()}, "[EMGM0011] Invalid object at {0}");
			}
			
			if(null == entity.getInterfaceServices()){
				entity.setInterfaceServices(new ArrayList<>(0));
			}
			
			// Request and response mappings of all services report together under
			// interfaceServices.
			mapBindingResult = new MapBindingResult(new HashMap<>(), "interfaceServices");
			for(com.quaredex.igate.repository.meta.InterfaceService interfaceService : entity.getInterfaceServices()){
				interfaceService.getPk().setInterfaceId(entity.getInterfaceId());
				
				if(null != interfaceService.getRequestMappingObject()){
					
					Mapping mapping = interfaceService.getRequestMappingObject();
					mapping.setPrivilegeId(entity.getPrivilegeId());
					mapping.setPrivateYn(entity.getPrivateYn());
					// Mappings get privilege, privacy and group; no meta domain is copied to them.
					mapping.setMappingGroup(entity.getInterfaceGroup());
					
					mappingService.unformalize(mapping, mapBindingResult, new ExtendedModelMap());
				}
				
				if(null != interfaceService.getResponseMappingObject()){
					
					Mapping mapping = interfaceService.getResponseMappingObject();
					mapping.setPrivilegeId(entity.getPrivilegeId());
					mapping.setPrivateYn(entity.getPrivateYn());
					mapping.setMappingGroup(entity.getInterfaceGroup());
					
					mappingService.unformalize(mapping, mapBindingResult, new ExtendedModelMap());
				}
				
				// Blank optional expressions are stored as null rather than as empty or whitespace
				// strings.
				if(StringUtils.isBlank(interfaceService.getConditionExpression())){
					interfaceService.setConditionExpression(null);
				}
				if(StringUtils.isBlank(interfaceService.getCronExpression())){
					interfaceService.setCronExpression(null);
				}
				if(StringUtils.isBlank(interfaceService.getCalendarId())){
					interfaceService.setCalendarId(null);
				}
			}
			if(0 != mapBindingResult.getErrorCount()){
				bindingResult.rejectValue(mapBindingResult.getObjectName(), "EMGM0011", new String[]{mapBindingResult.getObjectName()}, "[EMGM0011] Invalid object at {0}");
			}
		}
	}

	/**
	 * Loads the interface and attaches full record and mapping objects for each stored id,
	 * fetching each through its service.
	 */
	@Override
	public Interface get(String id) {		
		Interface interfaceInfo = super.get(id);
		
		if(null != interfaceInfo){
			if(null != interfaceInfo.getRequestRecordId()){
				interfaceInfo.setRequestRecordObject((Record)recordService.get(interfaceInfo.getRequestRecordId()));
			}
			
			for(InterfaceResponse interfaceResponse : interfaceInfo.getInterfaceResponses()){
				// A response that uses the request record id gets no record object here;
				// findRecord then tracks that id through the request record alone.
				if(!Objects.equals(interfaceInfo.getRequestRecordId(), interfaceResponse.getPk().getRecordId())){
					interfaceResponse.setRecordObject((Record)recordService.get(interfaceResponse.getPk().getRecordId()));
				}
			}
			
			for(com.quaredex.igate.repository.meta.InterfaceService interfaceService : interfaceInfo.getInterfaceServices()){
				if(null != interfaceService.getRequestMappingId()){
					interfaceService.setRequestMappingObject(mappingService.get(interfaceService.getRequestMappingId()));
				}
				if(null != interfaceService.getResponseMappingId()){
					interfaceService.setResponseMappingObject(mappingService.get(interfaceService.getResponseMappingId()));
				}
			}
		}
		
		return interfaceInfo;
	}

	/**
	 * Writes nested records and mappings with no source, so each is compared with its stored copy
	 * and inserted or updated, and only then inserts the interface row.
	 */
	@Override
	@Transactional("metaTransaction")
	public void insert(Interface entity) throws Exception {
		saveRecord(entity, null);
		saveMapping(entity, null);
		
		super.insert(entity);
	}

	/**
	 * Saves nested objects against source, updates the interface, re-keys recognize rows if the
	 * adapter changed, and deletes dropped mappings that no interface references. Dropped records,
	 * plus records named in the deleted mappings' rules, go into the returned Runnable instead of
	 * being deleted here.
	 */
	@Override
	@Transactional("metaTransaction")
	public Runnable update(Interface entity, Interface source) throws Exception {
		// records holds the old side of each record that source had and entity no longer has;
		// mappings holds the same for mappings.
		Collection<Record> records = saveRecord(entity, source);
		Collection<Mapping> mappings = saveMapping(entity, source);
		
		// Detaches source before super.update writes entity, which has the same id, in its place.
		super.evict(source);
		super.update(entity, source);
		
		if(!Objects.equals(entity.getAdapterId(), source.getAdapterId())){
			
			// source keeps the old recognize rows and entity gets the new ones; afterUpdated reads
			// both lists to report deletions and insertions.
			entity.setInterfaceRecognizes(new LinkedList<>());
			source.setInterfaceRecognizes((List<InterfaceRecognize>) hibernateTemplate.findByNamedQueryAndNamedParam("interfaceRecognize.select", new String[]{"adapterId", "interfaceId"}, new Object[]{source.getAdapterId(), source.getInterfaceId()}));
			
			for (InterfaceRecognize interfaceRecognize : source.getInterfaceRecognizes()) {
				
				hibernateTemplate.delete(interfaceRecognize);
				
				InterfaceRecognize newInterfaceRecognize = new InterfaceRecognize();
				// The telegram value is carried over under the new adapter: a row for adapter A
				// and telegram X becomes one for adapter B and telegram X.
				newInterfaceRecognize.setPk(new RecognizePK(entity.getAdapterId(), interfaceRecognize.getPk().getTelegramValue()));
				newInterfaceRecognize.setInterfaceId(entity.getInterfaceId());
				
				hibernateTemplate.save(newInterfaceRecognize);
				
				entity.getInterfaceRecognizes().add(newInterfaceRecognize);
			}
		}
		
		List<Record> deleteMappingRecords = new LinkedList<Record>();
		
		for(Mapping mapping : mappings){
			
			// A dropped mapping is deleted only when referencingMapping finds no interface using
			// it; a shared mapping stays, and so do the records in its rules.
			if(this.referencingMapping(mapping.getMappingId()).size() <= 0) {
				mappingService.delete(mapping);
				deleteMappingRecords.addAll(deleteRecordbyMapping(mapping));
			}
		}
		
		// A record gathered from a deleted mapping is added to the result unless its id is
		// already among the dropped records, so each record is deleted once.
		if(deleteMappingRecords.size() > 0) {
			List<String> deleteRecordIds = new LinkedList<String>();
			
			for(Record record : records) {
				deleteRecordIds.add(record.getRecordId());
			}
			
			for(Record dRecord : deleteMappingRecords) {
				if(!deleteRecordIds.contains(dRecord.getRecordId())) {
					records.add(dRecord);
				}
			}
		}
		
		// The records are not deleted when update returns; they go when the caller runs the
		// Runnable, which hands them to runRecordDelete.
		return () -> {runRecordDelete(records);};
	}

	/**
	 * Removes the interface's recognize rows and the interface, then treats every mapping and
	 * record it held as dropped, since findMapping and findRecord with a null entity put them all
	 * in the delete group.
	 */
	@Override
	@Transactional("metaTransaction")
	public Runnable delete(Interface entity) throws Exception {
		// The fetched list stays on entity so afterDeleted can report each removed recognize row.
		entity.setInterfaceRecognizes((List<InterfaceRecognize>) hibernateTemplate.findByNamedQueryAndNamedParam("interfaceRecognize.select", new String[]{"adapterId", "interfaceId"}, new Object[]{entity.getAdapterId(), entity.getInterfaceId()}));
		for (InterfaceRecognize interfaceRecognize : entity.getInterfaceRecognizes()) {
			interfaceRecognizeService.delete(interfaceRecognize);
		}
		
		super.delete(entity);
		
		List<Record> deleteMappingRecords = new LinkedList<Record>();
		
		// With entity null, saveMapping only marks and returns the interface's mappings; nothing
		// is inserted or updated.
		for(Mapping mapping : saveMapping(null, entity)) {
			
			if(this.referencingMapping(mapping.getMappingId()).size() <= 0) {
				mappingService.delete(mapping);
				deleteMappingRecords.addAll(deleteRecordbyMapping(mapping));
			}
		}
		
		// Likewise returns every record the interface held, marked embedded, for the Runnable to
		// delete.
		Collection<Record> records = saveRecord(null, entity);
		
		// Records from deleted mappings are merged by id as in update, so a record already in
		// records is not added a second time.
		if(deleteMappingRecords.size() > 0) {
			List<String> deleteRecordIds = new LinkedList<String>();
			
			for(Record record : records) {
				deleteRecordIds.add(record.getRecordId());
			}
			
			for(Record dRecord : deleteMappingRecords) {
				if(!deleteRecordIds.contains(dRecord.getRecordId())) {
					records.add(dRecord);
				}
			}
		}
		
		return () -> {runRecordDelete(records);};
	}
	
	/**
	 * Collects the interface's own results, then the results of each nested record and mapping
	 * insert or update, and merges them into the interface's response list before copying it to
	 * model.
	 */
	@Override
	public void afterInserted(Serializable entity, Model model) throws Exception {
		// With a null source each nested record is paired with the copy read back through
		// recordService; one found there goes to the update group, one not found to the insert
		// group.
		Iterator<Collection<Record[]>> it1 = findRecord((Interface)entity, null).iterator();
		ExtendedModelMap extendedModelMap1 = new ExtendedModelMap();
		super.afterInserted(entity, extendedModelMap1);
		
		List<List<InstanceResult>> subResults = new LinkedList<>();
		// One map is shared by every nested call, so each call's "response" entry is read right
		// after it, before the next call can replace it.
		ExtendedModelMap extendedModelMap2 = new ExtendedModelMap();
		
		// skip the delete group
		it1.next();
		// Groups come back as delete, insert, update, so the second next() yields the insert
		// group.
		for(Record[] record : it1.next()){
			recordService.afterInserted(record[0], extendedModelMap2);
			subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
		}
		for(Record[] record : it1.next()){
			recordService.afterUpdated(record[0], record[1], extendedModelMap2);
			subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
		}
		
		Iterator<Collection<Mapping[]>> it2 = findMapping((Interface)entity, null).iterator();
		// skip the delete group
		it2.next();
		for(Mapping[] mapping : it2.next()) {
			mappingService.afterInserted(mapping[0], extendedModelMap2);
			subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
		}
		for(Mapping[] mapping : it2.next()){
			mappingService.afterUpdated(mapping[0], mapping[1], extendedModelMap2);
			subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
		}
		
		// Recognize rows are present when insert(entity, interfaceRecognize) set them.
		if(null != ((Interface)entity).getInterfaceRecognizes()) {
			for(InterfaceRecognize interfaceRecognize : ((Interface)entity).getInterfaceRecognizes()) {
				interfaceRecognizeService.afterInserted(interfaceRecognize, extendedModelMap2);
			}
		}
		
		// mergeInstanceResult folds every nested result list into the interface's own response
		// list, which then becomes the model's attributes.
		mergeInstanceResult((List<InstanceResult>)extendedModelMap1.get("response"), subResults);
		
		model.addAllAttributes(extendedModelMap1);
	}
	
	/**
	 * Reports the interface update, then nested records and mappings group by group, then
	 * recognize rows moved to a new adapter, merging all results into the interface's response.
	 */
	@Override
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
		Iterator<Collection<Record[]>> it1 = findRecord((Interface)entity, (Interface)source).iterator();
		ExtendedModelMap extendedModelMap1 = new ExtendedModelMap();
		super.afterUpdated(entity, source, extendedModelMap1);
		
		List<List<InstanceResult>> subResults = new LinkedList<>();
		ExtendedModelMap extendedModelMap2 = new ExtendedModelMap();
		
		// Delete group: records only in source. Each is reported deleted only if isExists no
		// longer finds it, so a record still in the store yields no delete result.
		for(Record[] record : it1.next()){
			if(!recordService.isExists(record[1].getRecordId())){
				recordService.afterDeleted(record[1], extendedModelMap2);
				subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
			}
		}
		
		for(Record[] record : it1.next()){
			recordService.afterInserted(record[0], extendedModelMap2);
			subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
		}
		
		for(Record[] record : it1.next()){
			recordService.afterUpdated(record[0], record[1], extendedModelMap2);
			subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
		}
		
		// Mappings are paired with copies read through mappingService.get rather than with source.
		Iterator<Collection<Mapping[]>> it2 = findMapping((Interface)entity, null).iterator();
		
		for(Mapping[] mapping : it2.next()){
			if(!mappingService.isExists(mapping[1].getMappingId())){
				mappingService.afterDeleted(mapping[1], extendedModelMap2);
				subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
			}
		}
		for(Mapping[] mapping : it2.next()){
			mappingService.afterInserted(mapping[0], extendedModelMap2);
			subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
		}
		for(Mapping[] mapping : it2.next()){
			mappingService.afterUpdated(mapping[0], mapping[1], extendedModelMap2);
			subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
		}
		
		// Relies on update having put the old rows on source and the new ones on entity for these
		// same objects.
		if(!Objects.equals(((Interface)entity).getAdapterId(), ((Interface)source).getAdapterId())) {
			for(InterfaceRecognize interfaceRecognize : ((Interface)source).getInterfaceRecognizes()) {
				interfaceRecognizeService.afterDeleted(interfaceRecognize, extendedModelMap2);
			}
			for(InterfaceRecognize interfaceRecognize : ((Interface)entity).getInterfaceRecognizes()) {
				interfaceRecognizeService.afterInserted(interfaceRecognize, extendedModelMap2);
			}
		}
		
		mergeInstanceResult((List<InstanceResult>)extendedModelMap1.get("response"), subResults);
		
		model.addAllAttributes(extendedModelMap1);
	}
	
	/**
	 * Reports the interface's deletion, then a delete result for each nested record or mapping
	 * that no longer exists, then each recognize row removed by delete.
	 */
	@Override
	public void afterDeleted(Interface entity, Model model) throws Exception {
		// With a null entity every record of the deleted interface lands in the delete group, the
		// only group read here.
		Iterator<Collection<Record[]>> it1 = findRecord(null, entity).iterator();
		ExtendedModelMap extendedModelMap1 = new ExtendedModelMap();
		super.afterDeleted(entity, extendedModelMap1);
		
		
		List<List<InstanceResult>> subResults = new LinkedList<>();
		ExtendedModelMap extendedModelMap2 = new ExtendedModelMap();
		
		for(Record[] record : it1.next()){
			if(!recordService.isExists(record[1].getRecordId())){
				recordService.afterDeleted(record[1], extendedModelMap2);
				subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
			}
		}
		
		Iterator<Collection<Mapping[]>> it2 = findMapping(null, entity).iterator();
		for(Mapping[] mapping : it2.next()){
			if(!mappingService.isExists(mapping[1].getMappingId())){
				mappingService.afterDeleted(mapping[1], extendedModelMap2);
				subResults.add((List<InstanceResult>)extendedModelMap2.get("response"));
			}
		}
		
		// Reads the list delete() stored on entity, so this hook must receive that same object.
		for(InterfaceRecognize interfaceRecognize : entity.getInterfaceRecognizes()) {
			interfaceRecognizeService.afterDeleted(interfaceRecognize, extendedModelMap2);
		}
		
		mergeInstanceResult((List<InstanceResult>)extendedModelMap1.get("response"), subResults);
		
		model.addAllAttributes(extendedModelMap1);
	}
	
	/**
	 * Moves the interface and its nested records and mappings into entity's group. A new Record or
	 * Mapping carrying only the group is passed as the entity argument, with the nested object as
	 * the source that is updated.
	 */
	@Override
	@Transactional("metaTransaction")
	public void updateGroup(Interface entity, Interface source) throws Exception {
		super.evict(source);
		super.updateGroup(entity, source);
		
		// The request record is taken from source, while responses and services below are taken
		// from entity.
		if(null != source.getRequestRecordObject()){
			Record record = new Record();
			record.setRecordGroup(entity.getInterfaceGroup());
			recordService.evict(source.getRequestRecordObject());
			recordService.updateGroup(record, source.getRequestRecordObject());
		}
		if(null != entity.getInterfaceResponses()){
			for(InterfaceResponse interfaceResponse : entity.getInterfaceResponses()){
				if(null != interfaceResponse.getRecordObject()){
					Record record = new Record();
					record.setRecordGroup(entity.getInterfaceGroup());
					recordService.evict(interfaceResponse.getRecordObject());
					recordService.updateGroup(record, interfaceResponse.getRecordObject());
				}
			}
		}
		
		if(null != entity.getInterfaceServices()){
			for(com.quaredex.igate.repository.meta.InterfaceService interfaceService : entity.getInterfaceServices()){
				if(null != interfaceService.getRequestMappingObject()){
					Mapping mapping = new Mapping();
					mapping.setMappingGroup(entity.getInterfaceGroup());
					mappingService.evict(interfaceService.getRequestMappingObject());
					mappingService.updateGroup(mapping, interfaceService.getRequestMappingObject());
				}
				
				if(null != interfaceService.getResponseMappingObject()){
					Mapping mapping = new Mapping();
					mapping.setMappingGroup(entity.getInterfaceGroup());
					mappingService.evict(interfaceService.getResponseMappingObject());
					mappingService.updateGroup(mapping, interfaceService.getResponseMappingObject());
				}
			}
		}
	}
	
	/**
	 * Inserts the interface with its nested objects, then one recognize row; the immutable
	 * single-element list set on entity lets afterInserted report that row.
	 */
	@Transactional("metaTransaction")
	public void insert(Interface entity, InterfaceRecognize interfaceRecognize) throws Exception {
		insert(entity);
		
		entity.setInterfaceRecognizes(Collections.singletonList(interfaceRecognize));
		interfaceRecognizeService.insert(interfaceRecognize);
	}
	
	/**
	 * The referencing queries cast repository back to the InterfaceRepository set in
	 * setInterfaceRepository; update and delete use referencingMapping to keep shared mappings.
	 */
	public List<Interface> referencingRecord(String recordId){
		return ((InterfaceRepository)repository).referencingRecord(recordId);
	}
	
	public List<Interface> referencingMapping(String mappingId){
		return ((InterfaceRepository)repository).referencingMapping(mappingId);
	}
	
	public List<Interface> referencingOperation(String operationId){
		return ((InterfaceRepository)repository).referencingOperation(operationId);
	}
	
	public List<Interface> referencingService(String serviceId){
		return ((InterfaceRepository)repository).referencingService(serviceId);
	}
	
	/**
	 * Pairs records by id as {new, old}: new from entity, old from source or, with no source, from
	 * the store. A pair with no new side goes to delete, one with no old side to insert, the rest
	 * to update, and the groups are returned in that order. Example: entity with A and B against
	 * source with B and C gives delete [C], insert [A], update [B].
	 */
	private Collection<Collection<Record[]>> findRecord(Interface entity, Interface source) throws Exception{
		Map<String, Record[]> recordMap = new HashMap<>();
		if(null != entity){
			for(InterfaceResponse interfaceResponse : entity.getInterfaceResponses()){
				if(null != interfaceResponse.getRecordObject()){
					recordMap.put(interfaceResponse.getPk().getRecordId(), new Record[]{interfaceResponse.getRecordObject(), null});
				}
			}
			// The request record is put after the responses, so when a response shares its id the
			// request record's object is kept.
			if(null != entity.getRequestRecordObject()){
				recordMap.put(entity.getRequestRecordId(), new Record[]{entity.getRequestRecordObject(), null});
			}
		}
		
		if(null != source){
			for(InterfaceResponse interfaceResponse : source.getInterfaceResponses()){
				if(null != interfaceResponse.getRecordObject()){
					Record[] records = recordMap.get(interfaceResponse.getPk().getRecordId());
					if(null == records){
						records = new Record[2];
						recordMap.put(interfaceResponse.getPk().getRecordId(), records);
					}
					records[1] = interfaceResponse.getRecordObject();
				}
			}
			if(null != source.getRequestRecordObject()){
				Record[] records = recordMap.get(source.getRequestRecordId());
				if(null == records){
					records = new Record[2];
					recordMap.put(source.getRequestRecordId(), records);
				}
				records[1] = source.getRequestRecordObject();
			}
		} else {
			// With no source, each stored copy is evicted from the session before use as the old
			// side; a copy not found leaves the old side null, sending the pair to insert.
			Record record;
			for(Map.Entry<String, Record[]> recordEntry : recordMap.entrySet()){
				record = (Record)recordService.get(recordEntry.getKey());
				if(null != record){
					recordService.evict(record);
				}
				recordEntry.getValue()[1] = record;
			}
		}
		
		LinkedList<Record[]> delete = new LinkedList<>();
		LinkedList<Record[]> insert = new LinkedList<>();
		LinkedList<Record[]> update = new LinkedList<>();
		for(Record[] value : recordMap.values()){
			if(null == value[0]){
				delete.add(value);
			} else if(null == value[1]){
				insert.add(value);
			} else {
				update.add(value);
			}
		}
		
		Collection<Collection<Record[]>> ret = new ArrayList<Collection<Record[]>>(3);
		ret.add(delete);
		ret.add(insert);
		ret.add(update);
		return ret;
	}
	
	/**
	 * Same pairing as findRecord for the request and response mappings of every service, keyed by
	 * mapping id, with groups returned as delete, insert, update.
	 */
	private Collection<Collection<Mapping[]>> findMapping(Interface entity, Interface source) throws Exception{
		Map<String, Mapping[]> mappingMap = new HashMap<>();
		if(null != entity){
			
			for(com.quaredex.igate.repository.meta.InterfaceService interfaceService : entity.getInterfaceServices()){
				if(null != interfaceService.getResponseMappingObject()){
					mappingMap.put(interfaceService.getResponseMappingId(), new Mapping[]{interfaceService.getResponseMappingObject(), null});
				}
			}
			
			// Request mappings are put after response mappings, so on a shared id the request
			// mapping object is kept.
			for(com.quaredex.igate.repository.meta.InterfaceService interfaceService : entity.getInterfaceServices()){
				if(null != interfaceService.getRequestMappingObject()){
					mappingMap.put(interfaceService.getRequestMappingId(), new Mapping[]{interfaceService.getRequestMappingObject(), null});
				}
			}
		}
		
		if(null != source){
					 
			 for(com.quaredex.igate.repository.meta.InterfaceService interfaceService : source.getInterfaceServices()){
				if(null != interfaceService.getResponseMappingObject()){
					Mapping[] mappings = mappingMap.get(interfaceService.getResponseMappingId());
					if(null == mappings){
						mappings = new Mapping[2];
						mappingMap.put(interfaceService.getResponseMappingId(), mappings);
					}
					mappings[1] = interfaceService.getResponseMappingObject();
				}
			}
				 
			for(com.quaredex.igate.repository.meta.InterfaceService interfaceService : source.getInterfaceServices()){
				if(null != interfaceService.getRequestMappingObject()){
					Mapping[] mappings = mappingMap.get(interfaceService.getRequestMappingId());
					if(null == mappings){
						mappings = new Mapping[2];
						mappingMap.put(interfaceService.getRequestMappingId(), mappings);
					}
					mappings[1] = interfaceService.getRequestMappingObject();
				}
			}
			
		} else {
			Mapping mapping;
			for(Map.Entry<String, Mapping[]> mappingEntry : mappingMap.entrySet()){
				mapping = (Mapping)mappingService.get(mappingEntry.getKey());
				if(null != mapping){
					mappingService.evict(mapping);
				}
				mappingEntry.getValue()[1] = mapping;
			}
		}
		
		LinkedList<Mapping[]> delete = new LinkedList<>();
		LinkedList<Mapping[]> insert = new LinkedList<>();
		LinkedList<Mapping[]> update = new LinkedList<>();
		for(Mapping[] value : mappingMap.values()){
			if(null == value[0]){
				delete.add(value);
			} else if(null == value[1]){
				insert.add(value);
			} else {
				update.add(value);
			}
		}
		
		Collection<Collection<Mapping[]>> ret = new ArrayList<Collection<Mapping[]>>(3);
		ret.add(delete);
		ret.add(insert);
		ret.add(update);
		return ret;
	}
	
	/**
	 * Applies findRecord's groups: insert and update groups are written through recordService,
	 * while the delete group is only collected and returned for the caller to remove later. Each
	 * record handled is marked embedded first.
	 */
	private Collection<Record> saveRecord(Interface entity, Interface source) throws Exception{
		Iterator<Collection<Record[]>> it = findRecord(entity, source).iterator();
		
		List<Record> ret = new LinkedList<>();
		
		for(Record[] record : it.next()){
			// records no longer referenced are returned for later deletion
			record[1].setEmbedded(true);
			ret.add(record[1]);
		}
		
		for(Record[] record : it.next()){
			record[0].setEmbedded(true);
			// When a source was given, the old side came from source and not the store, so a
			// record in the insert group may still be stored; such a record is evicted and updated
			// instead.
			Record orgRecord = recordService.get(record[0].getRecordId());
			if(orgRecord == null) {
				recordService.insert(record[0]);
			} else {
				recordService.evict(orgRecord);
				recordService.update(record[0], orgRecord);
			}
		}
		
		for(Record[] record : it.next()){
			record[0].setEmbedded(true);
			recordService.evict(record[1]);
			recordService.update(record[0], record[1]);
		}
		
		return ret;
	}
	
	/**
	 * Same as saveRecord for mappings, except that the insert group is inserted without first
	 * looking for a stored copy.
	 */
	private Collection<Mapping> saveMapping(Interface entity, Interface source) throws Exception{
		Iterator<Collection<Mapping[]>> it = findMapping(entity, source).iterator();
		
		List<Mapping> ret = new LinkedList<>();
		
		for(Mapping[] mapping : it.next()){
			mapping[1].setEmbedded(true);
			ret.add(mapping[1]);
		}
		for(Mapping[] mapping : it.next()){
			mapping[0].setEmbedded(true);
			mappingService.insert(mapping[0]);
		}
		for(Mapping[] mapping : it.next()){
			mapping[0].setEmbedded(true);
			mappingService.evict(mapping[1]);
			mappingService.update(mapping[0], mapping[1]);
		}
		
		return ret;
	}
	
	/**
	 * Gathers, through recordService.get, the record named by each mapping rule and by each of its
	 * rule sources, across all details of the mapping. The list can name one record more than
	 * once.
	 */
	public Collection<Record> deleteRecordbyMapping(Mapping deleteMapping) throws Exception {
		
		List<Record> deleteMappingRecords = new LinkedList<Record>();
			
		for(MappingDetail mappingDetail : deleteMapping.getMappingDetails()) {
			
			if(null != mappingDetail.getMappingRuleObject()) {
				
				MappingRule mappingRuleObj = mappingDetail.getMappingRuleObject();
		        
		        if(null != mappingRuleObj.getRecordId()) {
		        	deleteMappingRecords.add((Record)recordService.get(mappingRuleObj.getRecordId()));
		        }
		        
		        for(MappingRuleSource mappingRuleSource : mappingRuleObj.getMappingRuleSources()) {
		        	
		        	if(null != mappingRuleSource.getRecordId()) {
		        		deleteMappingRecords.add((Record)recordService.get(mappingRuleSource.getRecordId()));
		        	}
		        }
			}
		}
		
		return deleteMappingRecords;
	}
	
	/**
	 * Deletes each record in a transaction begun from a default definition and committed or rolled
	 * back for that record alone; a failure is logged and the loop moves on.
	 */
	private void runRecordDelete(Collection<Record> subRecords) {
		DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
		TransactionStatus transactionStatus;
		
		for(Record record : subRecords) {
			
			try {
				transactionStatus = hibernateTransactionManager.getTransaction(transactionDefinition);
				try {
					recordService.delete(record);
					hibernateTransactionManager.commit(transactionStatus);
				} catch(DataIntegrityViolationException ex) {
					if(logger.isDebugEnabled()) {
						logger.debug(record.getRecordId() + ": " + ex.getMessage());
					}
				} catch(Throwable ex) {
					if(logger.isErrorEnabled()) {
						logger.error(record.getRecordId() + ": " + ex.getMessage(), ex);
					}
				} finally {
					// Any path that did not commit rolls the transaction back here.
					if(!transactionStatus.isCompleted()) {
						hibernateTransactionManager.rollback(transactionStatus);
					}
				}
			} catch(Throwable ex) {
				if(logger.isErrorEnabled()) {
					logger.error(record.getRecordId() + ": " + ex.getMessage(), ex);
				}
			}
		}
	}
}
