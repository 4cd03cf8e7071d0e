/*
 * Stores interface policies and adds a Hibernate criteria query that finds the policies
 * referencing one operation.
 */
package com.quaredex.igate.imanager.interfacepolicy;

import com.quaredex.igate.repository.meta.InterfacePolicy;
import com.quaredex.igate.repository.meta.InterfacePolicyPK;
import com.quaredex.imanager.dao.HibernateCriteriaCreator;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class InterfacePolicyRepository extends MetaRepository<InterfacePolicyPK, InterfacePolicy> {

    public InterfacePolicyRepository() {
        super(InterfacePolicy.class);
    }

    public List<InterfacePolicy> referencingOperation(String operationId) {
        // The inherited projectionRule serves as both the projection and the result transformer.
        // The filter is an exact match on operationId, and results are sorted ascending by
        // identifierProperty.
        List<InterfacePolicy> list = this.dao.findByCriteria(new HibernateCriteriaCreator() {
            @Override
            public DetachedCriteria createDetachedCriteria(DetachedCriteria criteria) {
                criteria.setProjection(projectionRule.getProjection());
                criteria.setResultTransformer(projectionRule);
                criteria.add(Restrictions.eq("operationId", operationId));
                criteria.addOrder(Order.asc(identifierProperty));
                return criteria;
            }
        });
        return list;
    }
}
