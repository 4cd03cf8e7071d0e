/*
 * Loads interface recognition entities through Hibernate, adding a query for the entries that
 * reference one interface id. The query runs inside the template's native session callback,
 * selects only the properties named by the inherited projection rule, and turns the returned
 * tuples back into entities through that same rule.
 */
package com.quaredex.igate.imanager.interfacerecognize;

import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.type.StringType;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;

@Repository
public class InterfaceRecognizeRepository extends MetaRepository<RecognizePK, InterfaceRecognize> {

    public InterfaceRecognizeRepository() {
        super(InterfaceRecognize.class);
    }

    @SuppressWarnings("unchecked")
    public List<InterfaceRecognize> referencingInterface(final String interfaceId) {

        return (List<InterfaceRecognize>) dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<InterfaceRecognize>>() {
            @Override
            public List<InterfaceRecognize> doInHibernate(Session session) throws HibernateException {
                // Rows are ordered by the adapter id part of the composite key, and the interface
                // id is bound as a typed string parameter rather than concatenated into the HQL
                // text.
                return projectionRule.transformTuples(session
                        .createQuery(
                                "SELECT " + projectionRule.getSelectProperties() + " FROM InterfaceRecognize  WHERE interfaceId=:interfaceId ORDER BY pk.adapterId")
                        .setParameter("interfaceId", interfaceId, StringType.INSTANCE).list());
            }
        });
    }
}
