/*
 * Service for mapping dictionaries whose only addition to the inherited meta service is having the
 * mapping dictionary repository injected as its repository.
 */
package com.quaredex.igate.imanager.mappingdictionary;

import com.quaredex.igate.repository.meta.MappingDictionary;
import com.quaredex.imanager.service.MetaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MappingDictionaryService extends MetaService<String, MappingDictionary> {
	@Autowired
	public void setMappingDictionaryRepository(MappingDictionaryRepository mappingDictionaryRepository) {
		setRepository(mappingDictionaryRepository);
	}
}
