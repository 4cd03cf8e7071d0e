/*
 * Stores online header mapping policies through the generic MetaRepository persistence and adds
 * one reverse lookup that finds every policy using a given mapping id in any of its mapping slots.
 */
package com.quaredex.igate.imanager.onlineheadermappingpolicy;

import com.quaredex.igate.repository.meta.OnlineHeaderMappingPolicy;
import com.quaredex.igate.repository.meta.OnlineHeaderMappingPolicyPK;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.type.StringType;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;

@Repository
public class OnlineHeaderMappingPolicyRepository extends MetaRepository<OnlineHeaderMappingPolicyPK, OnlineHeaderMappingPolicy> {
    public OnlineHeaderMappingPolicyRepository() {
        super(OnlineHeaderMappingPolicy.class);
    }

    /**
     * 매핑 객체를 참조하는 온라인 헤더맵핑정책을 조회한다.
     *
     * @param mappingId 매핑 객체 식별자
     * @return 조회 결과
     */
    @SuppressWarnings("unchecked")
    public List<OnlineHeaderMappingPolicy> referencingMapping(String mappingId) {
        // The callback runs with the template's native Hibernate Session, and the unchecked cast
        // turns the untyped result back into a typed list.
        List<OnlineHeaderMappingPolicy> entities = (List<OnlineHeaderMappingPolicy>) dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<OnlineHeaderMappingPolicy>>() {
            @Override
            public List<OnlineHeaderMappingPolicy> doInHibernate(Session session) throws HibernateException {
                // One named parameter is bound once but matched against four columns, so a policy
                // is returned if its request, response, reply or create mapping id equals the
                // argument; the select list comes from projectionRule, whose tuples are turned
                // back into entities, ordered by interface adapter id and then service adapter id.
                return projectionRule.transformTuples(session.createQuery("SELECT " + projectionRule.getSelectProperties() + " FROM OnlineHeaderMappingPolicy " + " WHERE requestMappingId=:mappingId OR responseMappingId=:mappingId OR replyMappingId=:mappingId OR createMappingId=:mappingId" + " ORDER BY pk.interfaceAdapterId, pk.serviceAdapterId") //
                        .setParameter("mappingId", mappingId, StringType.INSTANCE) //
                        .list());
            }
        });
        return entities;
    }
}
