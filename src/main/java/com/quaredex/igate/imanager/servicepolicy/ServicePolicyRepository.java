/*
 * Finds service policy rows whose activityId matches, using the DAO, projection rule and
 * identifier property inherited from MetaRepository.
 */
package com.quaredex.igate.imanager.servicepolicy;

import com.quaredex.igate.repository.meta.ServicePolicy;
import com.quaredex.igate.repository.meta.ServicePolicyPK;
import com.quaredex.imanager.dao.HibernateCriteriaCreator;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ServicePolicyRepository extends MetaRepository<ServicePolicyPK, ServicePolicy>
{
	public ServicePolicyRepository()
	{
		super(ServicePolicy.class);
	}
	
	public List<ServicePolicy> referencingActivity(final String activityId)
	{
		// The anonymous creator captures activityId, which must be final to be used inside it. The
		// DAO runs the criteria it returns, and that list is returned unchanged.
		List<ServicePolicy> list = dao.findByCriteria(new HibernateCriteriaCreator()
		{
			public DetachedCriteria createDetachedCriteria(DetachedCriteria criteria)
			{
				// Projection and result transformer both come from projectionRule, so the selected
				// columns and the built objects follow the same rule.
				criteria.setProjection(projectionRule.getProjection());
				criteria.setResultTransformer(projectionRule);
				
				criteria.add(Restrictions.eq("activityId", activityId));
				
				// Results are sorted by the entity's identifier property, ascending.
				criteria.addOrder(Order.asc(identifierProperty));
				
				return criteria;
			}
		});
		
		return list;
	}
}
