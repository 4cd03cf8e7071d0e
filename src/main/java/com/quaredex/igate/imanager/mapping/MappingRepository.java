/*
 * Persists Mapping aggregates, in which each mapping holds ordered details, each detail an
 * optional rule, and each rule its sources and detail rows. Before storage, unformalize assigns
 * composite keys down this tree. Detail keys come from the mapping id and list position, each rule
 * shares its detail's key, and new source and rule-detail keys are numbered after the highest
 * existing ones. deleteChild removes a detail's rule children and rule before the detail itself.
 * referencingRecord finds mappings whose rules or sources name a given record.
 */
package com.quaredex.igate.imanager.mapping;

import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.MappingDetailPK;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.MappingRuleDetail;
import com.quaredex.igate.repository.meta.MappingRuleDetailPK;
import com.quaredex.igate.repository.meta.MappingRuleSource;
import com.quaredex.igate.repository.meta.MappingRuleSourcePK;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.type.StringType;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;
import org.springframework.validation.BindingResult;

/**
 * <pre>
 * 매핑 정보에 대한 저장소 클래스
 * </pre>
 */
@Repository
public class MappingRepository extends MetaRepository<String, Mapping> {

	public MappingRepository() {
		super(Mapping.class);
	}

	@Override
	public void unformalize(Mapping entity, BindingResult bindingResult) throws Exception {
		super.unformalize(entity, bindingResult);

		// A missing detail list becomes an empty one, so the loop below and later callers never
		// iterate over null.
		if (null == entity.getMappingDetails())
			entity.setMappingDetails(new ArrayList<MappingDetail>(0));

		// Keys are assigned only when a binding result is supplied and has no errors; passing null
		// skips all renumbering.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			int idx = 0;

			for (Iterator<MappingDetail> it = entity.getMappingDetails().iterator(); it.hasNext();) {
				MappingDetail mappingDetail = it.next();

				// Details without a rule are dropped and use up no order number: details [A with
				// rule, B without, C with rule] become A at order 0 and C at order 1.
				if (null == mappingDetail.getMappingRuleObject()) {
					it.remove();
					continue;
				}

				MappingDetailPK mappingDetailPK = new MappingDetailPK(entity.getMappingId(), idx++);
				mappingDetail.setPk(mappingDetailPK);
				mappingDetail.setMapping(entity);

				if (null != mappingDetail.getMappingRuleObject()) {
					// The rule receives the very same key instance as its detail, so both carry
					// the same mapping id and order.
					mappingDetail.getMappingRuleObject().setPk(mappingDetailPK);

					if (null != mappingDetail.getMappingRuleObject().getMappingRuleDetails()
							|| null != mappingDetail.getMappingRuleObject().getMappingRuleSources()) {
						int idx1 = 0;

						// Sources are renumbered whether or not the rule's detail list is set.
						if (null != mappingDetail.getMappingRuleObject().getMappingRuleSources()) {
							// Finds the next free parameter order: existing orders 0 and 2 give
							// idx1 = 3, so new sources get 3, 4 and so on; with no keyed sources
							// it stays 0.
							for (MappingRuleSource mappingRuleSource : mappingDetail.getMappingRuleObject().getMappingRuleSources())
								if (null != mappingRuleSource.getPk())
									idx1 = Math.max(idx1, mappingRuleSource.getPk().getParameterOrder() + 1);

							for (MappingRuleSource mappingRuleSource : mappingDetail.getMappingRuleObject().getMappingRuleSources()) {
								// Sources without a key are numbered after the highest existing
								// parameter order; existing keys keep their parameter order
								// and only take the new mapping order.
								if (null == mappingRuleSource.getPk()) {
									mappingRuleSource.setPk(new MappingRuleSourcePK());
									mappingRuleSource.getPk().setMappingId(mappingDetailPK.getMappingId());
									mappingRuleSource.getPk().setMappingOrder(mappingDetailPK.getMappingOrder());
									mappingRuleSource.getPk().setParameterOrder(idx1++);
								} else
									mappingRuleSource.getPk().setMappingOrder(mappingDetail.getPk().getMappingOrder());
							}
						}

						// The counter restarts so rule detail numbers begin after the highest
						// existing detail number, independent of the source numbering.
						idx1 = 0;
						if (null != mappingDetail.getMappingRuleObject().getMappingRuleDetails()) {
						// Same scan for rule details: existing detail numbers 1 and 4 make new
						// rows start at 5.
						for (MappingRuleDetail mappingRuleDetail : mappingDetail.getMappingRuleObject().getMappingRuleDetails())
							if (null != mappingRuleDetail.getPk())
								idx1 = Math.max(idx1, mappingRuleDetail.getPk().getMappingDetailNo() + 1);

						for (MappingRuleDetail mappingRuleDetail : mappingDetail.getMappingRuleObject().getMappingRuleDetails()) {
							// A keyless row gets the detail's mapping id and order plus the next
							// free number; a keyed row keeps its number and only takes the current
							// mapping order.
							if (null == mappingRuleDetail.getPk()) {
								mappingRuleDetail.setPk(new MappingRuleDetailPK());
								mappingRuleDetail.getPk().setMappingId(mappingDetailPK.getMappingId());
								mappingRuleDetail.getPk().setMappingOrder(mappingDetailPK.getMappingOrder());
								mappingRuleDetail.getPk().setMappingDetailNo(idx1++);
							} else
								mappingRuleDetail.getPk().setMappingOrder(mappingDetail.getPk().getMappingOrder());
						}
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void deleteChild(Object object) throws Exception {
		// For a detail, the rule's detail rows and sources are deleted first, then the rule, and
		// finally the detail itself at the end of the method.
		if (object instanceof MappingDetail) {
			if (null != ((MappingDetail) object).getMappingRuleObject()) {
				MappingRule mappingRule = ((MappingDetail) object).getMappingRuleObject();

				if (null != mappingRule.getMappingRuleDetails())
					for (MappingRuleDetail mappingRuleDetail : mappingRule.getMappingRuleDetails())
						super.deleteChild(mappingRuleDetail);

				if (null != mappingRule.getMappingRuleSources())
					for (MappingRuleSource mappingRuleSource : mappingRule.getMappingRuleSources())
						super.deleteChild(mappingRuleSource);
			}

			// The rule is removed through a new MappingRule built from the detail's key, and this
			// happens even when the detail holds no rule object.
			super.deleteChild(new MappingRule(((MappingDetail) object).getPk()));
		}

		// Every object, detail or not, reaches the superclass deleteChild; for a detail this comes
		// after its rule.
		super.deleteChild(object);
	}

	/**
	 * (Referencing Record.)
	 *
	 * @param recordId the record id
	 * @return the list of Mapping
	 */
	@SuppressWarnings("unchecked")
	public List<Mapping> referencingRecord(String recordId) {
		return this.dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Mapping>>() {

			@Override
			public List<Mapping> doInHibernate(Session paramSession) throws HibernateException {
				// Builds a comma-prefixed projection list, e.g. properties a and b give
				// ",m.a,m.b", and substring(1) drops the leading comma.
				StringBuffer select = new StringBuffer();
				for (String property : projectionRule.getProperties())
					select.append(",m.").append(property);

				// Selects the projected mapping columns where a rule or a rule source of the same
				// mapping id names the record, ordered by mapping id, and projectionRule turns the
				// tuples into Mapping objects.
				return projectionRule.transformTuples(paramSession
						.createQuery("SELECT " + select.substring(1)
								+ " FROM Mapping m WHERE EXISTS (FROM MappingRule r WHERE r.pk.mappingId=m.mappingId AND r.recordId=:recordId)"
								+ " OR EXISTS (FROM MappingRuleSource s WHERE s.pk.mappingId=m.mappingId AND s.recordId=:recordId) ORDER BY m.mappingId")
						.setParameter("recordId", recordId, StringType.INSTANCE).list());
			}
		});
	}
}
