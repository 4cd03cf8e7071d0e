/*
 * Fetches service recognition rows for one service id through a native Hibernate session. It uses
 * the inherited DAO and projection rule, so the returned objects carry only the projected
 * properties.
 */
package com.quaredex.igate.imanager.servicerecognize;

import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.igate.repository.meta.ServiceRecognize;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.type.StringType;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;

@Repository
public class ServiceRecognizeRepository extends MetaRepository<RecognizePK, ServiceRecognize>
{
	public ServiceRecognizeRepository()
	{
		super(ServiceRecognize.class);
	}
	
	public List<ServiceRecognize> referencingService(final String serviceId)
	{
		// executeWithNativeSession hands the callback the session itself. The callback's result is
		// cast back to a typed list.
		return (List<ServiceRecognize>)dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<ServiceRecognize>>()
		{
			public List<ServiceRecognize> doInHibernate(Session session) throws HibernateException
			{
        		// Only the select list from projectionRule is concatenated into the HQL. serviceId
        		// is bound as a typed string parameter. Rows sort by pk.adapterId, and the raw
        		// tuples are turned into objects by the same projectionRule.
        		return projectionRule.transformTuples(
        			session.createQuery("SELECT "+projectionRule.getSelectProperties()+" FROM ServiceRecognize  WHERE serviceId=:serviceId ORDER BY pk.adapterId")
        				.setParameter("serviceId", serviceId, StringType.INSTANCE)
        			.list());
			}
		});
	}
}
