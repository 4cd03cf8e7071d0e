/*
 * Persists one mapping rule together with its source and detail lists. Before saving, unformalize
 * fills missing lists with empty ones. When binding succeeded, it also rewrites every source and
 * detail key from the rule's own key and the child's list position, and links each child back to
 * the rule.
 */
package com.quaredex.igate.imanager.mapping;

import com.quaredex.igate.repository.meta.MappingDetailPK;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.MappingRuleDetail;
import com.quaredex.igate.repository.meta.MappingRuleDetailPK;
import com.quaredex.igate.repository.meta.MappingRuleSource;
import com.quaredex.igate.repository.meta.MappingRuleSourcePK;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.validation.BindingResult;

/**
 * <pre>
 * 매핑 규칙에 대한 저장소 클래스
 * </pre>
 */
@Repository
public class MappingRuleRepository extends MetaRepository<MappingDetailPK, MappingRule> {

	public MappingRuleRepository() {
		super(MappingRule.class);
	}

	@Override
	public void unformalize(MappingRule entity, BindingResult bindingResult) throws Exception {
		super.unformalize(entity, bindingResult);

		// Null child lists become empty ones, so the loops below and later callers never see null.
		if (null == entity.getMappingRuleSources())
			entity.setMappingRuleSources(new ArrayList<MappingRuleSource>(0));

		if (null == entity.getMappingRuleDetails())
			entity.setMappingRuleDetails(new ArrayList<MappingRuleDetail>(0));

		// Renumbering happens only for a non-null, error-free binding result, and it needs the
		// rule's own key to be set already.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			int idx = 0;
			for (MappingRuleSource mappingRuleSource : entity.getMappingRuleSources()) {
				MappingRuleSourcePK pk = mappingRuleSource.getPk();
				if (null == pk) {
					pk = new MappingRuleSourcePK();
					mappingRuleSource.setPk(pk);
				}

				pk.setMappingId(entity.getPk().getMappingId());
				pk.setMappingOrder(entity.getPk().getMappingOrder());
				// Existing keys are overwritten too, so the parameter order always equals the list
				// position: sources holding orders 2 and 5 become 0 and 1.
				pk.setParameterOrder(idx++);

				mappingRuleSource.setMappingRule(entity);
			}

			int didx = 0;
			for (MappingRuleDetail mappingRuleDetail : entity.getMappingRuleDetails()) {
				MappingRuleDetailPK pk = mappingRuleDetail.getPk();
				if (null == pk) {
					pk = new MappingRuleDetailPK();
					mappingRuleDetail.setPk(pk);
				}

				pk.setMappingId(entity.getPk().getMappingId());
				pk.setMappingOrder(entity.getPk().getMappingOrder());
				// Detail numbers likewise follow the list position from 0, replacing any earlier
				// numbers.
				pk.setMappingDetailNo(didx++);

				// A blank array-size parameter such as "  " is stored as null rather than as
				// whitespace.
				if (StringUtils.isBlank(mappingRuleDetail.getArraySizeParameter()))
					mappingRuleDetail.setArraySizeParameter(null);

				mappingRuleDetail.setMappingRule(entity);
			}
		}
	}
}
