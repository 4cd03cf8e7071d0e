/*
 * Manages mappings as aggregates whose details may each carry a rule handled by
 * MappingRuleService. Each load, cache, insert and update on a mapping is followed by the matching
 * call for each detail's rule, and rules are deleted before the mapping. Update pairs old and new
 * details by key to decide whether a rule is updated or inserted. The after-event hooks collect
 * the rule service's per-instance results and merge them into the mapping's own response before
 * copying it into the caller's model.
 */
package com.quaredex.igate.imanager.mapping;

import com.quaredex.igate.imanager.CachedPrivilegedMetaService;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.MappingDetailPK;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.imanager.repository.InstanceResult;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;

/**
 * <pre>
 * 매핑 정보에 대한 서비스 클래스
 * </pre>
 */
@Service
public class MappingService extends CachedPrivilegedMetaService<String, Mapping> {

	/**
	 * Every rule inside a mapping is loaded, cached, written and reported through this service.
	 */
	@Autowired
	protected MappingRuleService mappingRuleService;

	/**
	 * (Instantiates a new mapping service.)
	 * 매핑 서비스를 인스턴스화한다.
	 */
	public MappingService() {
		super("mapping", 3);
	}

	@Autowired
	public void setMappingRepository(MappingRepository mappingRepository) {
		setRepository(mappingRepository);
	}

	@Override
	public void unformalize(Mapping entity, BindingResult bindingResult, Model model) throws Exception {
		super.unformalize(entity, bindingResult, model);

		// Keys are rewritten only for an error-free binding result, and every detail and attached
		// rule must already have a key, since getPk() is used without a null check.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			int idx = 0;
			for (MappingDetail mappingDetail : entity.getMappingDetails()) {
				// The mapping order is the detail's list position, and the rule key copies it,
				// e.g. the third detail and its rule both get order 2.
				mappingDetail.getPk().setMappingId(entity.getMappingId());
				mappingDetail.getPk().setMappingOrder(idx++);

				if (null != mappingDetail.getMappingRuleObject()) {
					mappingDetail.getMappingRuleObject().getPk().setMappingId(mappingDetail.getPk().getMappingId());
					mappingDetail.getMappingRuleObject().getPk().setMappingOrder(mappingDetail.getPk().getMappingOrder());

					// The rule is unformalized with a throwaway model, so its model attributes do
					// not reach the caller's model, while errors still go into the shared binding
					// result.
					this.mappingRuleService.unformalize(mappingDetail.getMappingRuleObject(), bindingResult, new ExtendedModelMap());
				}
			}
		}
	}

	@Override
	public Mapping get(String mappingId) {
		// Rules are not taken from the loaded mapping; each one is fetched from the rule service
		// by its detail key. A missing mapping is returned as null without that step.
		Mapping mapping = super.get(mappingId);

		if (null != mapping)
			for (MappingDetail mappingDetail : mapping.getMappingDetails())
				mappingDetail.setMappingRuleObject(this.mappingRuleService.get(mappingDetail.getPk()));

		return mapping;
	}

	@Override
	public void evict(Mapping entity) {
		super.evict(entity);

		// Evicting a mapping also evicts each rule attached to its details.
		for (MappingDetail mappingDetail : entity.getMappingDetails())
			if (null != mappingDetail.getMappingRuleObject())
				this.mappingRuleService.evict(mappingDetail.getMappingRuleObject());
	}

	@Override
	@Transactional(value = "metaTransaction")
	public void insert(Mapping entity) throws Exception {
		// The mapping row is inserted before its rules, and all of it runs in the
		// "metaTransaction" transaction.
		super.insert(entity);

		for (MappingDetail mappingDetail : entity.getMappingDetails())
			if (null != mappingDetail.getMappingRuleObject())
				this.mappingRuleService.insert(mappingDetail.getMappingRuleObject());
	}

	@Override
	@Transactional(value = "metaTransaction")
	public Runnable update(Mapping entity, Mapping source) throws Exception {
		// The old version is evicted from the cache before the update is written.
		super.evict(source);
		super.update(entity, source);

		// A TreeMap without a comparator requires MappingDetailPK to be Comparable; it pairs old
		// details with new ones by key.
		Map<MappingDetailPK, MappingDetail> map = new TreeMap<MappingDetailPK, MappingDetail>();
		for (MappingDetail mappingDetail : source.getMappingDetails())
			map.put(mappingDetail.getPk(), mappingDetail);

		for (MappingDetail mappingDetail : entity.getMappingDetails()) {
			MappingDetail sourceDetail = map.get(mappingDetail.getPk());
			// The old rule is evicted only when both the new and the old detail have a rule.
			if ((null != mappingDetail.getMappingRuleObject() && (null != sourceDetail && null != sourceDetail.getMappingRuleObject())))
				this.mappingRuleService.evict(sourceDetail.getMappingRuleObject());

			// A rule is updated when both sides have one and inserted when only the new detail has
			// one.
			if (null != mappingDetail.getMappingRuleObject() && null != sourceDetail && null != sourceDetail.getMappingRuleObject())
				this.mappingRuleService.update(mappingDetail.getMappingRuleObject(), sourceDetail.getMappingRuleObject());
			else if (null != mappingDetail.getMappingRuleObject())
				this.mappingRuleService.insert(mappingDetail.getMappingRuleObject());
		}

		// The Runnable from super.update is not passed on; callers always get null.
		return null;
	}

	@Override
	@Transactional(value = "metaTransaction")
	public Runnable delete(Mapping entity) throws Exception {
		// Rules are deleted before the mapping, and the superclass's Runnable is returned.
		for (MappingDetail mappingDetail : entity.getMappingDetails())
			if (null != mappingDetail.getMappingRuleObject())
				this.mappingRuleService.delete(mappingDetail.getMappingRuleObject());

		return super.delete(entity);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterInserted(Serializable entity, Model model) throws Exception {
		// One map collects the mapping's own hook result, and the other is reused for every rule
		// call, so each rule's "response" must be read straight after its call.
		ExtendedModelMap extendedModelMap1 = new ExtendedModelMap();
		ExtendedModelMap extendedModelMap2 = new ExtendedModelMap();
		List<List<InstanceResult>> subResults = new LinkedList<List<InstanceResult>>();
		for (MappingDetail mappingDetail : ((Mapping) entity).getMappingDetails()) {
			if (null != mappingDetail.getMappingRuleObject()) {
				this.mappingRuleService.afterInserted(mappingDetail.getMappingRuleObject(), extendedModelMap2);
				subResults.add((List<InstanceResult>) extendedModelMap2.get("response"));
			}
		}

		// The mapping's own hook runs after the rule hooks, and the rule results are merged into
		// its response list.
		super.afterInserted(entity, extendedModelMap1);

		mergeInstanceResult((List<InstanceResult>) extendedModelMap1.get("response"), subResults);
		model.addAllAttributes(extendedModelMap1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
		ExtendedModelMap extendedModelMap1 = new ExtendedModelMap();
		ExtendedModelMap extendedModelMap2 = new ExtendedModelMap();
		List<List<InstanceResult>> subResults = new LinkedList<List<InstanceResult>>();

		Map<MappingDetailPK, MappingDetail> map = new TreeMap<MappingDetailPK, MappingDetail>();
		for (MappingDetail mappingDetail : ((Mapping) source).getMappingDetails())
			map.put(mappingDetail.getPk(), mappingDetail);

		for (MappingDetail mappingDetail : ((Mapping) entity).getMappingDetails()) {
			// Removing the entry leaves in the map only the details that existed before but are
			// gone now.
			MappingDetail sourceDetail = map.remove(mappingDetail.getPk());
			// Both sides have a rule: evict and report it as updated; only the old one has a rule:
			// report it as deleted; only the new one: report it as inserted; neither: nothing.
			if (null != sourceDetail && null != sourceDetail.getMappingRuleObject()) {
				if (null != mappingDetail.getMappingRuleObject()) {
					this.mappingRuleService.evict(sourceDetail.getMappingRuleObject());
					this.mappingRuleService.afterUpdated(mappingDetail.getMappingRuleObject(), sourceDetail.getMappingRuleObject(), extendedModelMap2);
				} else {
					this.mappingRuleService.afterDeleted(sourceDetail.getMappingRuleObject(), extendedModelMap2);
				}
				subResults.add((List<InstanceResult>) extendedModelMap2.get("response"));
			} else {
				if (null != mappingDetail.getMappingRuleObject()) {
					this.mappingRuleService.afterInserted(mappingDetail.getMappingRuleObject(), extendedModelMap2);
					subResults.add((List<InstanceResult>) extendedModelMap2.get("response"));
				}
			}
		}

		// Details left in the map no longer exist in the updated mapping
		for (MappingDetail mappingDetail : map.values()) {
			// The rule of each leftover detail is reported as deleted.
			this.mappingRuleService.afterDeleted(mappingDetail.getMappingRuleObject(), extendedModelMap2);
			subResults.add((List<InstanceResult>) extendedModelMap2.get("response"));
		}

		super.afterUpdated(entity, source, extendedModelMap1);

		mergeInstanceResult((List<InstanceResult>) extendedModelMap1.get("response"), subResults);
		model.addAllAttributes(extendedModelMap1);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterDeleted(Mapping entity, Model model) throws Exception {
		ExtendedModelMap extendedModelMap1 = new ExtendedModelMap();
		ExtendedModelMap extendedModelMap2 = new ExtendedModelMap();
		List<List<InstanceResult>> subResults = new LinkedList<List<InstanceResult>>();
		// Each attached rule is reported as deleted before the mapping's own hook runs.
		for (MappingDetail mappingDetail : entity.getMappingDetails()) {
			if (null != mappingDetail.getMappingRuleObject()) {
				this.mappingRuleService.afterDeleted(mappingDetail.getMappingRuleObject(), extendedModelMap2);
				subResults.add((List<InstanceResult>) extendedModelMap2.get("response"));
			}
		}

		super.afterDeleted(entity, extendedModelMap1);

		mergeInstanceResult((List<InstanceResult>) extendedModelMap1.get("response"), subResults);
		model.addAllAttributes(extendedModelMap1);
	}
	
	
	/**
	 * (Referencing Record.)
	 *
	 * @param recordId the record id
	 * @return the list of Mapping 
	 */
	public List<Mapping> referencingRecord(String recordId) { 
	    // The cast relies on setMappingRepository having installed a MappingRepository.
	    return ((MappingRepository)this.repository).referencingRecord(recordId);  
	} 
}
