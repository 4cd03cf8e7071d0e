/*
 * Persists mapping dictionaries and converts between two forms of the details. The entity stores
 * them in a map keyed by detail key, while editing uses a list. formalize fills the list from the
 * map, and unformalize rebuilds the map from the list.
 */
package com.quaredex.igate.imanager.mappingdictionary;

import com.quaredex.igate.repository.meta.MappingDictionary;
import com.quaredex.igate.repository.meta.MappingDictionaryDetail;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class MappingDictionaryRepository extends MetaRepository<String, MappingDictionary> {
	public MappingDictionaryRepository() {
		super(MappingDictionary.class);
	}

	@Override
	public void formalize(MappingDictionary entity) throws Exception {
		super.formalize(entity);
		entity.setMappingDictionaryDetails(new ArrayList<>(entity.getMappingDictionaryDetail().values()));
	}

	@Override
	public void unformalize(MappingDictionary entity, BindingResult bindingResult) throws Exception {
		super.unformalize(entity, bindingResult);
		// The map is rebuilt only when a binding result is given and has no errors; otherwise the
		// existing map is left as it was. A null or empty list yields an empty map.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			entity.setMappingDictionaryDetail(new HashMap<>());
			if (!CollectionUtils.isEmpty(entity.getMappingDictionaryDetails())) {
				for (MappingDictionaryDetail mappingDictionaryDetail : entity.getMappingDictionaryDetails()) {
					// Each detail key is stamped with the dictionary name before it is inserted,
					// so details with equal keys collapse, and the later one replaces the earlier.
					mappingDictionaryDetail.getPk().setDictionaryName(entity.getDictionaryName());
					entity.getMappingDictionaryDetail().put(mappingDictionaryDetail.getPk(), mappingDictionaryDetail);
				}
			}
		}
	}
}
