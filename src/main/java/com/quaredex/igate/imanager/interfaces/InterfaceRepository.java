/*
 * Hibernate repository for interface definitions. It converts entities between the editor's form
 * and the stored form: formalize turns the keyed property map into an ordered list, while
 * unformalize validates the ID and rebuilds the map from that list, tying each property and
 * service to its interface. Searches can filter on whether an interface was used since its last
 * update. The referencing lookups return projected interface rows ordered by interface.
 */
package com.quaredex.igate.imanager.interfaces;

import com.quaredex.igate.imanager.ObjectIdValidator;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceProperty;
import com.quaredex.imanager.dao.HibernateCriteriaCreator;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class InterfaceRepository extends MetaRepository<String, Interface> {
	
	@Autowired
	protected ObjectIdValidator objectIdValidator;
	
	public InterfaceRepository() {
		super(Interface.class);
	}

	@Override
	public void formalize(Interface entity) throws Exception {
		// Copying the map values into a TreeSet sorts the properties by their natural order and
		// collapses any that compare equal, giving the list a stable order.
		entity.setInterfaceProperties(new ArrayList<>(new TreeSet<>(entity.getInterfaceProperty().values())));
		
		super.formalize(entity);
	}
	
	@Override
	public void unformalize(Interface entity, BindingResult bindingResult) throws Exception {
		// The superclass conversion runs before the checks below; without a bindingResult only
		// that conversion happens.
		super.unformalize(entity, bindingResult);
		
		if (null != bindingResult) {
			if (!objectIdValidator.isValidInterfaceId(entity.getInterfaceId())) {
				bindingResult.rejectValue("interfaceId", "EMGM0010",
						new Object[] { Interface.class.getSimpleName(), entity.getInterfaceId() },
						"[EMGM0010] {1} is invalid ID at {0}");
			}
			
			// The map is cleared even when validation failed, so a rejected entity is left with no
			// keyed properties.
			entity.setInterfaceProperty(new HashMap<>());
			
			if (0 == bindingResult.getErrorCount()) {
				if (null != entity.getInterfaceServices()) {
					int idx = 0;

					for (com.quaredex.igate.repository.meta.InterfaceService interfaceService : entity.getInterfaceServices()) {
						// Services are numbered 0, 1, 2, ... in list order, so the order sent by
						// the editor becomes the stored serviceOrder.
						interfaceService.setServiceOrder(idx++);
					}
				}

				if (!CollectionUtils.isEmpty(entity.getInterfaceProperties())) {
					for (InterfaceProperty interfaceProperty : entity.getInterfaceProperties()) {
						// Each property's key gets the entity's interface ID before insertion; a
						// later property with an equal key replaces an earlier one in the map.
						interfaceProperty.getPk().setInterfaceId(entity.getInterfaceId());

						entity.getInterfaceProperty().put(interfaceProperty.getPk(), interfaceProperty);
					}
				}
			}
		}
	}
	
	@Override
	protected void setWhereCriteria(DetachedCriteria criteria, Interface entity) {
		super.setWhereCriteria(criteria, entity);
		
		// usedYn N keeps interfaces with usedTimestamp null or not after updateTimestamp; Y keeps
		// those used after it, e.g. used at 10:05 after an update at 10:00; any other value adds
		// no filter.
		switch (entity.getUsedYn()) {
		case 'N':
			criteria.add(Restrictions.or(Restrictions.isNull("usedTimestamp"), Restrictions.leProperty("usedTimestamp", "updateTimestamp")));
		break;
		case 'Y':
			criteria.add(Restrictions.gtProperty("usedTimestamp", "updateTimestamp"));
		break;
		}
	}
	
	/**
	 * Finds interfaces whose request record is recordId or that list it among their response
	 * records, binding the ID as a string parameter.
	 */
	public List<Interface> referencingRecord(final String recordId) {
		return (List<Interface>)dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Interface>>() {
			@Override
			public List<Interface> doInHibernate(Session session) throws HibernateException {
				return projectionRule.transformTuples(session.createQuery("SELECT " + projectionRule.getSelectProperties()
						+ " FROM Interface inf WHERE inf.requestRecordId=:recordId OR EXISTS (FROM InterfaceResponse res WHERE res.pk.interfaceId=inf.interfaceId AND res.pk.recordId=:recordId) ORDER BY inf.interfaceId")
						.setParameter("recordId", recordId, StringType.INSTANCE).list());
			}
		});
	}
	
	public List<Interface> referencingMapping(final String mappingId) {
		return (List<Interface>)dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Interface>>() {
			@Override
			public List<Interface> doInHibernate(Session session) throws HibernateException {
				// A mapping counts as referenced if any service of the interface uses it for
				// either the request or the response.
				return projectionRule.transformTuples(session.createQuery("SELECT " + projectionRule.getSelectProperties() +
						" FROM Interface inf WHERE EXISTS (FROM InterfaceService svc WHERE svc.pk.interfaceId=inf.interfaceId AND (svc.requestMappingId=:mappingId OR svc.responseMappingId=:mappingId)) ORDER BY inf.interfaceId")
						.setParameter("mappingId", mappingId, StringType.INSTANCE).list());
			}
		});
	}
	
	public List<Interface> referencingOperation(final String operationId) {
		List<Interface> list = dao.findByCriteria(new HibernateCriteriaCreator() {
			@Override
			public DetachedCriteria createDetachedCriteria(DetachedCriteria criteria) {
				criteria.setProjection(projectionRule.getProjection());
				criteria.setResultTransformer(projectionRule);
				criteria.add(Restrictions.eq("interfaceOperation", operationId));
				// Equality match on interfaceOperation, sorted ascending by identifierProperty.
				criteria.addOrder(Order.asc(identifierProperty));
				return criteria;
			}
		});
		return list;
	}
	
	public List<Interface> referencingService(final String serviceId) {
		return (List<Interface>)dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Interface>>() {
			@Override
			public List<Interface> doInHibernate(Session session) throws HibernateException {
				// Matches interfaces with at least one service entry whose key holds serviceId.
				return projectionRule.transformTuples(session.createQuery("SELECT " + projectionRule.getSelectProperties() +
						" FROM Interface inf WHERE EXISTS (FROM InterfaceService svc WHERE svc.pk.interfaceId=inf.interfaceId AND svc.pk.serviceId=:serviceId) ORDER BY inf.interfaceId")
						.setParameter("serviceId", serviceId, StringType.INSTANCE).list());
			}
		});
	}
	
}
