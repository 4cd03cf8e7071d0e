/*
 * Provides the service for mapping rules keyed by a detail key, built on the cached meta service
 * with the name "mappingRule" and backed by MappingRuleRepository through the setter.
 * MappingService calls it for each rule within a mapping.
 */
package com.quaredex.igate.imanager.mapping;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.MappingDetailPK;
import com.quaredex.igate.repository.meta.MappingRule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <pre>
 * 매핑 규칙에 대한 서비스 클래스
 * </pre>
 */
@Service
public class MappingRuleService extends CachedMetaService<MappingDetailPK, MappingRule> {

	public MappingRuleService() {
		super("mappingRule", 3);
	}

	@Autowired
	public void setMappingRepository(MappingRuleRepository mappingRuleRepository) {
		setRepository(mappingRuleRepository);
	}
}
