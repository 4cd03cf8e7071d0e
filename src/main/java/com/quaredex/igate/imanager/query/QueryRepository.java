/*
 * Hibernate-backed repository for Query metadata that adds query ID validation on top of the
 * inherited unformalize step, plus a lookup of queries that use a given record as their input or
 * output.
 */
package com.quaredex.igate.imanager.query;

import com.quaredex.igate.imanager.ObjectIdValidator;
import com.quaredex.igate.repository.meta.Query;
import com.quaredex.imanager.dao.HibernateCriteriaCreator;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.validation.BindingResult;

@Repository
public class QueryRepository extends MetaRepository<String, Query> {
	
	@Autowired
	protected ObjectIdValidator objectIdValidator;
	
	public QueryRepository() {

		super(Query.class);
		
	}

	@Override
	public void unformalize(Query entity, BindingResult bindingResult) throws Exception {

		super.unformalize(entity, bindingResult);

		// Without a BindingResult there is nowhere to report errors, so the ID check is skipped.
		if (null == bindingResult) return;
		
		if (!objectIdValidator.isValidQueryId(entity.getQueryId())) {

			// The arguments fill the default message, so an ID "x" produces "[EMGM0010] x is
			// invalid ID at Query".
			bindingResult.rejectValue("queryId", "EMGM0010", new Object[] { "Query", entity.getQueryId() }, "[EMGM0010] {1} is invalid ID at {0}");
			
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public List<Query> referencingRecord(String recordId) {
		
		return dao.findByCriteria(new HibernateCriteriaCreator() {

			@Override
			public DetachedCriteria createDetachedCriteria(DetachedCriteria criteria) {
				
				// The inherited projectionRule supplies both the projection and the result
				// transformer, so results take whatever shape that rule defines.
				criteria.setProjection(projectionRule.getProjection());
				criteria.setResultTransformer(projectionRule);
				
				// A query matches when either its input or its output record id equals recordId;
				// results are sorted ascending by the identifier property.
				criteria.add(Restrictions.or(Restrictions.eq("inputRecordId", recordId), Restrictions.eq("outputRecordId", recordId)))
				.addOrder(Order.asc(identifierProperty));
				
				return criteria;
			}
			
		});
		
	}
	
}
