/*
 * Hibernate-backed repository for service metadata. formalize and unformalize convert a service's
 * properties between the keyed map and an ordered list; on the way in, unformalize checks the
 * service id and stamps it onto each property key. Three lookups find the services that reference
 * a given operation, record or activity.
 */
package com.quaredex.igate.imanager.service;

import com.quaredex.igate.imanager.ObjectIdValidator;
import com.quaredex.igate.imanager.server.ServerMessage;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.repository.meta.ServiceProperty;
import com.quaredex.imanager.dao.HibernateCriteriaCreator;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class ServiceRepository extends MetaRepository<String, Service> {
	
	public ServiceRepository() {
		super(Service.class);
	}

	protected @Autowired ObjectIdValidator objectIdValidator;

	@Override
	public void formalize(Service object) throws Exception {
		// Passing the map values through a TreeSet sorts the list by ServiceProperty's natural
		// order, and properties that compare as equal collapse into one.
		object.setServiceProperties(new ArrayList<ServiceProperty>(new TreeSet<ServiceProperty>(object.getServiceProperty().values())));
		super.formalize(object);
	}

	@Override
	public void unformalize(Service object, BindingResult errors) throws Exception {
		// With null errors only the base conversion runs; the id check and the property map
		// rebuild are skipped.
		super.unformalize(object, errors);
		if (null != errors) {
			if (!objectIdValidator.isValidServiceId(object.getServiceId())) {
				errors.rejectValue("serviceId", ServerMessage.INVALID_ID,
						new Object[] { "Service", object.getServiceId() }, ServerMessage.INVALID_ID_MESSAGE);
			}
			// The map is reset even when validation fails, so a rejected object ends with an empty
			// property map.
			object.setServiceProperty(new HashMap<>());
			if (0 == errors.getErrorCount() && !CollectionUtils.isEmpty(object.getServiceProperties())) {
				for (ServiceProperty onlineServiceProperty : object.getServiceProperties()) {
					// Each key gets the owning service id before insertion, so properties sent
					// with service A are keyed under A even if their keys held another id; if two
					// keys then compare equal, only the last property stays.
					onlineServiceProperty.getPk().setServiceId(object.getServiceId());
					object.getServiceProperty().put(onlineServiceProperty.getPk(), onlineServiceProperty);
				}
			}
		}
	}

	public  List<Service> referencingOperation(final String operationId) {
		return dao.findByCriteria(new HibernateCriteriaCreator() {
			@Override
			public DetachedCriteria createDetachedCriteria(DetachedCriteria detachedCriteria) {
				// The projection and result transformer from projectionRule limit the loaded
				// columns and shape the rows into the returned Service list, sorted ascending by
				// the identifier property; the other two lookups share this shape.
				detachedCriteria.setProjection(projectionRule.getProjection());
				detachedCriteria.setResultTransformer(projectionRule);
				detachedCriteria.add(Restrictions.eq("operationId", operationId));
				detachedCriteria.addOrder(Order.asc(identifierProperty));
				return detachedCriteria;
			}
		});
	}

	public List<Service> referencingRecord(final String recordId) {
		return dao.findByCriteria(new HibernateCriteriaCreator() {
			@Override
			public DetachedCriteria createDetachedCriteria(DetachedCriteria detachedCriteria) {
				detachedCriteria.setProjection(projectionRule.getProjection());
				detachedCriteria.setResultTransformer(projectionRule);
				// Matches services that use the record on either the request or the response side.
				detachedCriteria.add(Restrictions.or(Restrictions.eq("requestRecordId", recordId),
						Restrictions.eq("responseRecordId", recordId)));
				detachedCriteria.addOrder(Order.asc(identifierProperty));
				return detachedCriteria;
			}
		});
	}

	public List<Service> referencingActivity(final String activityId) {
		List<Service> services = dao.findByCriteria(new HibernateCriteriaCreator() {
			@Override
			public DetachedCriteria createDetachedCriteria(DetachedCriteria detachedCriteria) {
				detachedCriteria.setProjection(projectionRule.getProjection());
				detachedCriteria.setResultTransformer(projectionRule);
				detachedCriteria.add(Restrictions.eq("serviceActivity", activityId));
				detachedCriteria.addOrder(Order.asc(identifierProperty));
				return detachedCriteria;
			}
		});
		return services;
	}

}
