/*
 * Persists operations through MetaRepository and customises its lifecycle: unformalize fills in
 * parameter keys, getWithLock flags the loaded rule as dirty, update copies the rule-related
 * fields only depending on that flag, and setWhereCriteria filters searches by operation type.
 * Five lookups return the operations that reference a given activity, mapping, operation, query or
 * service by joining from the reference entity to its owning operation.
 */
package com.quaredex.igate.imanager.operation;

import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.repository.meta.OperationParameter;
import com.quaredex.igate.repository.meta.OperationParameterPK;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;
import org.springframework.validation.BindingResult;

@Repository
public class OperationRepository extends MetaRepository<String, Operation> {
    /**
     * Default constructor.
     */
    public OperationRepository() {
        super(Operation.class);
    }

    /**
     * 비포멀 객체의 주요 프로퍼티를 유효하게 한다.
     *
     * @param operation    비포멀 객체
     * @param bindingResult 유효성 처리 결과
     * @throws Exception
     */
    @Override
    public void unformalize(Operation operation, BindingResult bindingResult) throws Exception {
        // The base step runs first, so any errors it adds to bindingResult stop the key
        // renumbering below.
        super.unformalize(operation, bindingResult);

        // A null parameter list becomes an empty one, so the loop below and later callers never
        // see null.
        if (null == operation.getOperationParameters()) {
            operation.setOperationParameters(new ArrayList<OperationParameter>(0));
        }

        // Keys are rewritten only when a binding result is given and holds no errors;
        // parameterOrder starts at 0 and rises by one per parameter in list order, so three
        // parameters of operation X get (X,0), (X,1), (X,2), replacing whatever order the client
        // sent.
        if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
            int parameterOrder = 0;
            for (OperationParameter parameter : operation.getOperationParameters()) {
                OperationParameterPK pk = parameter.getPk();
                // Parameters without a key get a new one, while existing keys are updated in place
                // so the same key object is kept.
                if (null == pk) {
                    parameter.setPk(new OperationParameterPK(operation.getOperationId(), parameterOrder++));
                } else {
                    pk.setOperationId(operation.getOperationId());
                    pk.setParameterOrder(parameterOrder++);
                }
            }
        }
    }

    /**
     * 연산 객체를 쓰기 락과 함께 조회한다.
     *
     * @param id 연산 객체 식별자
     * @throws Exception
     */
    @Override
    public Operation getWithLock(String id) throws Exception {
        // The result is used at once without a null check, so this expects the base to find an
        // operation for id.
        Operation operation = super.getWithLock(id);
        // Every locked read sets this flag, which makes update keep the entity's existing rule
        // fields when it already has a rule.
        operation.setOperationRuleDirty(true);
        return operation;
    }

    /**
     * 연산 객체를 업데이트한다.
     *
     * @param entity 영속 객체
     * @param copy   업데이트할 사본 객체
     * @throws Exception
     */
    @Override
    public Operation update(Operation entity, Operation copy) throws Exception {
        // Rule-related fields come from copy only when entity's rule is not flagged dirty or
        // entity has no rule yet; an entity loaded by getWithLock with a rule therefore keeps its
        // own class, rule and reference lists, while the remaining fields go through the base
        // update.
        if (!entity.isOperationRuleDirty() || null == entity.getOperationRule()) {
            entity.setOperationClass(copy.getOperationClass());
            entity.setOperationRule(copy.getOperationRule());
            entity.setReferenceActivities(copy.getReferenceActivities());
            entity.setReferenceOperations(copy.getReferenceOperations());
            entity.setReferenceMappings(copy.getReferenceMappings());
            entity.setReferenceServices(copy.getReferenceServices());
        }
        evict(copy);
        return super.update(entity, copy);
    }

    /**
     * 연산 객체 의 조건을 계산한다.
     *
     * @param criteria 조건 객체
     * @param entity   비교 객체
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected void setWhereCriteria(DetachedCriteria criteria, Operation entity) {
        super.setWhereCriteria(criteria, entity);
        // A blank type means no type was chosen, and then operations of type 'S' are left out; any
        // other value matches that type exactly, so searching for 'S' returns only those.
        if (' ' != entity.getOperationType())
            criteria.add(Restrictions.eq("operationType", entity.getOperationType()));
        else
            criteria.add(Restrictions.ne("operationType", 'S'));
    }

    /**
     * 액티비티 객체를 참조하는 연산을 조회한다.
     *
     * @param activityId 액티비티 객체 식별자
     * @return 조회 결과
     */
    @SuppressWarnings("unchecked")
    public List<Operation> referencingActivity(String activityId) {
        // Each lookup runs inside the template's native Hibernate session and casts the untyped
        // result back to a list of operations.
        List<Operation> entities = (List<Operation>) dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Operation>>() {
            @Override
            public List<Operation> doInHibernate(Session session) throws HibernateException {
                // The select list prefixes each projection property with the alias o and
                // substring(1) drops the leading comma, so properties operationId and
                // operationName give "o.operationId,o.operationName"; the projection needs at
                // least one property, since substring(1) on an empty buffer throws.
                StringBuffer properties = new StringBuffer();
                for (String property : projectionRule.getProperties())
                    properties.append(',').append("o.").append(property);

                // The query starts at ReferenceActivity and joins to its operation, so only
                // operations with a reference row for this activity id are returned, sorted by
                // operationId.
                return projectionRule.transformTuples(session.createQuery("SELECT " + properties.substring(1) + " FROM ReferenceActivity a" + " INNER JOIN a.operation o" + " WHERE a.pk.activityId=:activityId" + " ORDER BY o.operationId") //
                        .setParameter("activityId", activityId, StringType.INSTANCE) //
                        .list());
            }
        });
        return entities;
    }

    /**
     * 매핑 객체를 참조하는 연산을 조회한다.
     *
     * @param mappingId 매핑 객체 식별자
     * @return 조회 결과
     */
    @SuppressWarnings("unchecked")
    public List<Operation> referencingMapping(String mappingId) {
        List<Operation> entities = (List<Operation>) dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Operation>>() {
            @Override
            public List<Operation> doInHibernate(Session session) throws HibernateException {
                StringBuffer properties = new StringBuffer();
                for (String property : projectionRule.getProperties())
                    properties.append(',').append("o.").append(property);

                // Same projection and join pattern as referencingActivity, matching
                // ReferenceMapping rows on pk.mappingId.
                return projectionRule.transformTuples(session.createQuery("SELECT " + properties.substring(1) + " FROM ReferenceMapping m" + " INNER JOIN m.operation o" + " WHERE m.pk.mappingId=:mappingId" + " ORDER BY o.operationId") //
                        .setParameter("mappingId", mappingId, StringType.INSTANCE) //
                        .list());
            }
        });
        return entities;
    }

    /**
     * 연산 객체를 참조하는 연산을 조회한다.
     *
     * @param operationId 연산 객체 식별자
     * @return 조회 결과
     */
    @SuppressWarnings("unchecked")
    public List<Operation> referencingOperation(String operationId) {
        List<Operation> entities = (List<Operation>) dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Operation>>() {
            @Override
            public List<Operation> doInHibernate(Session session) throws HibernateException {
                StringBuffer properties = new StringBuffer();
                for (String property : projectionRule.getProperties())
                    properties.append(',').append("o.").append(property);

                // The filter is on pk.referenceOperationId, the referenced side, while o is the
                // operation holding the reference, so the result lists the operations that call
                // operationId rather than operationId itself.
                return projectionRule.transformTuples(session.createQuery("SELECT " + properties.substring(1) + " FROM ReferenceOperation ro" + " INNER JOIN ro.operation o" + " WHERE ro.pk.referenceOperationId=:operationId" + " ORDER BY o.operationId") //
                        .setParameter("operationId", operationId, StringType.INSTANCE) //
                        .list());
            }
        });
        return entities;
    }

    /**
     * 쿼리 객체를 참조하는 연산을 조회한다.
     *
     * @param queryId 쿼리 객체 식별자
     * @return 조회 결과
     */
    @SuppressWarnings("unchecked")
    public List<Operation> referencingQuery(String queryId) {
        List<Operation> entities = (List<Operation>) dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Operation>>() {
            @Override
            public List<Operation> doInHibernate(Session session) throws HibernateException {
                StringBuffer properties = new StringBuffer();
                for (String property : projectionRule.getProperties())
                    properties.append(',').append("o.").append(property);

                // Matches ReferenceQuery rows on pk.queryId, using the same projection and
                // ordering as the other lookups.
                return projectionRule.transformTuples(session.createQuery("SELECT " + properties.substring(1) + " FROM ReferenceQuery q" + " INNER JOIN q.operation o" + " WHERE q.pk.queryId=:queryId" + " ORDER BY o.operationId") //
                        .setParameter("queryId", queryId, StringType.INSTANCE) //
                        .list());
            }
        });
        return entities;
    }

    /**
     * 서비스 객체를 참조하는 연산을 조회한다.
     *
     * @param serviceId 서비스 객체 식별자
     * @return 조회 결과
     */
    @SuppressWarnings("unchecked")
    public List<Operation> referencingService(String serviceId) {
        List<Operation> entities = (List<Operation>) dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Operation>>() {
            @Override
            public List<Operation> doInHibernate(Session session) throws HibernateException {
                StringBuffer properties = new StringBuffer();
                for (String property : projectionRule.getProperties())
                    properties.append(',').append("o.").append(property);

                // Matches ReferenceService rows on pk.serviceId; as in the other lookups, an id
                // with no reference rows gives an empty list.
                return projectionRule.transformTuples(session.createQuery("SELECT " + properties.substring(1) + " FROM ReferenceService s" + " INNER JOIN s.operation o" + " WHERE s.pk.serviceId=:serviceId" + " ORDER BY o.operationId") //
                        .setParameter("serviceId", serviceId, StringType.INSTANCE) //
                        .list());
            }
        });
        return entities;
    }
}
