/*
 * Hibernate repository for Adapter metadata that converts between the map-based collections an
 * Adapter stores (operations, properties and queue deploys keyed by composite keys) and its
 * list-based counterparts. formalize builds the lists, sorts operations by event, and merges
 * stored properties with the definitions registered under "Property.Adapter." plus the adapter
 * type. unformalize rebuilds the maps from the lists, stamping each key with the adapter id and
 * encrypting cipher properties. get adds linked connector ids, and the referencing queries find
 * adapters pointing at an operation, record or activity through the inherited projectionRule.
 */
package com.quaredex.igate.imanager.adapter;

import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterOperation;
import com.quaredex.igate.repository.meta.AdapterProperty;
import com.quaredex.igate.repository.meta.AdapterPropertyPK;
import com.quaredex.igate.repository.meta.AdapterQueueDeploy;
import com.quaredex.imanager.common.property.PropertyRepository;
import com.quaredex.imanager.dao.HibernateCriteriaCreator;
import com.quaredex.imanager.password.Password;
import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class AdapterRepository extends MetaRepository<String, Adapter> {
	/**
	 * Prefix of the property-definition group; appending the adapter type gives the group id, e.g.
	 * type "X" gives "Property.Adapter.X".
	 */
	protected static final String PROPERTY_ID = "Property.Adapter."; // propertyId
	
	// property
	@Autowired
	protected PropertyRepository propertyRepository;
	
	// constructor
	public AdapterRepository() {
		super(Adapter.class);
	}

	/**
	 * formalize
	 *  getProperties
	 */
	@Override
	public void formalize(Adapter adapter) throws Exception {
		super.formalize(adapter);
		
		// sort
		adapter.setAdapterOperations(new ArrayList<AdapterOperation>(adapter.getAdapterOperation().values()));
		adapter.setAdapterQueueDeploies(new ArrayList<AdapterQueueDeploy>(adapter.getAdapterQueueDeploy().values()));
		
		// Only operations are sorted, by the adapterEvent of their key; queue deploys keep the
		// map's iteration order.
		Collections.sort(adapter.getAdapterOperations(), (o1, o2) -> {
			return o1.getPk().getAdapterEvent().compareTo(o2.getPk().getAdapterEvent());
		});
		
		// adapterProperty
		Set<AdapterProperty> adapterProperties = new TreeSet<AdapterProperty>();
		for(AdapterProperty adapterProperty : adapter.getAdapterProperty().values()) {
			Property property = propertyRepository.get(new PropertyPK(PROPERTY_ID + adapter.getAdapterType(), adapterProperty.getPk().getPropertyKey()));
			// A stored property with no matching definition is still kept, only without its
			// cipher, require or description being filled in.
			if(null != property) {
				adapterProperty.setCipher('Y' == property.getCipherYn());
				adapterProperty.setRequire('Y' == property.getRequireYn());
				adapterProperty.setPropertyDesc(property.getPropertyDesc());
			}
			adapterProperties.add(adapterProperty);
		}
		
		// getProperties
		for(Property property : propertyRepository.getProperties(PROPERTY_ID + adapter.getAdapterType(), true)) {
			// Only required definitions produce blank entries, so required keys show up even when
			// the adapter never stored them; optional ones appear only when stored.
			if('Y' == property.getRequireYn()) {
				AdapterProperty adapterProperty = new AdapterProperty();
				adapterProperty.setPk(new AdapterPropertyPK(adapter.getAdapterId(), property.getPk().getPropertyKey()));
				adapterProperty.setCipher('Y' == property.getCipherYn());
				adapterProperty.setRequire('Y' == property.getRequireYn());
				adapterProperty.setPropertyDesc(property.getPropertyDesc());
				
				adapterProperties.add(adapterProperty);
			}
		}
		// The final list follows the TreeSet's ordering rather than the order of the map.
		adapter.setAdapterProperties(new ArrayList<AdapterProperty>(adapterProperties));
	}

	/**
	 * add
	 * modify
	 */
	@Override
	public void unformalize(Adapter adapter, BindingResult errors) throws Exception {
		super.unformalize(adapter, errors);
		// The maps are rebuilt only when errors is non-null and empty; otherwise the loaded maps
		// are left as they were.
		if(null != errors && 0 == errors.getErrorCount()) {
			// operation
			adapter.setAdapterOperation(new HashMap<>());
			if(!CollectionUtils.isEmpty(adapter.getAdapterOperations())) {
				for(AdapterOperation operation : adapter.getAdapterOperations()) {
					operation.getPk().setAdapterId(adapter.getAdapterId());
					adapter.getAdapterOperation().put(operation.getPk(), operation);
				}
			}
			
			// property
			adapter.setAdapterProperty(new HashMap<>());
			if(!CollectionUtils.isEmpty(adapter.getAdapterProperties())) {
				for(AdapterProperty property : adapter.getAdapterProperties()) {
					Property property0 = propertyRepository.get(new PropertyPK(PROPERTY_ID + adapter.getAdapterType(), property.getPk().getPropertyKey()));
					// A cipher property's value is encrypted unless Password.isCrypted reports it
					// already is, so saving an unchanged encrypted value does not encrypt it
					// twice; properties without a definition are stored as given.
					if(null != property0 && 'Y' == property0.getCipherYn()) { // password
						if(!Password.isCrypted(property.getPropertyValue()))
							property.setPropertyValue(Password.encrypt(property.getPropertyValue()));
					}
					
					// The adapter id is set on the key before the key goes into the map, which
					// replaces placeholder ids such as the one AdapterController.getPropertyKeys
					// uses.
					property.getPk().setAdapterId(adapter.getAdapterId());
					adapter.getAdapterProperty().put(property.getPk(), property);
				}
			}
			
			// queueDeploy
			adapter.setAdapterQueueDeploy(new HashMap<>());
			if(!CollectionUtils.isEmpty(adapter.getAdapterQueueDeploies())) {
				for(AdapterQueueDeploy queueDeploy : adapter.getAdapterQueueDeploies()) {
					queueDeploy.getPk().setAdapterId(adapter.getAdapterId());
					adapter.getAdapterQueueDeploy().put(queueDeploy.getPk(), queueDeploy);
				}
			}
		}
	}
	
	/**
	 * get
	 *  getConnectors
	 */
	@Override
	public Adapter get(String adapterId) {
		Adapter adapter = super.get(adapterId);
		if(null != adapter) {
			// getConnectors
			TreeSet<String> connectorIds = new TreeSet<String>(dao.getHibernateTemplate()
					.executeWithNativeSession(new HibernateCallback<List<String>>() {
						@Override
						public List<String> doInHibernate(Session session) throws HibernateException {
							Query<String> query = session.createQuery("SELECT connectorId FROM Connector WHERE adapterId=:adapterId"
									, String.class).setParameter("adapterId", adapterId, StringType.INSTANCE);
							return query.list();
						}
					}));
			connectorIds.addAll(dao.getHibernateTemplate()
					.executeWithNativeSession(new HibernateCallback<List<String>>() {
						@Override
						public List<String> doInHibernate(Session session) throws HibernateException {
							Query<String> query = session
									.createQuery("SELECT pk.connectorId FROM ConnectorAdapter WHERE pk.adapterId=:adapterId", String.class)
									.setParameter("adapterId", adapterId, StringType.INSTANCE);
							return query.list();
						}
					}));
			// connector
			adapter.setConnectors(new ArrayList<String>(connectorIds));
		}
		
		return adapter;
	}

	/**
	 * getProperties
	 * @param adapterType
	 * @param orderByKey
	 * @return
	 */
	public List<Property> getProperties(String adapterType, boolean orderByKey) {
		// Definitions are read from the same group that formalize and unformalize use, the prefix
		// plus the given adapter type.
		return propertyRepository.getProperties(PROPERTY_ID + adapterType, true);
	}
	
	/**
	 * referencingOperation
	 * @param operationId
	 * @return
	 */
	public List<Adapter> referencingOperation(final String operationId) {
		return dao.getHibernateTemplate()
				.executeWithNativeSession(new HibernateCallback<List<Adapter>>() {
					@Override
					public List<Adapter> doInHibernate(Session session) throws HibernateException {
						// select
						StringBuffer select = new StringBuffer();
						// The select list is built from projectionRule's properties, each prefixed
						// with the alias a and a comma; substring(1) drops the leading comma.
						for(String property : projectionRule.getProperties())
							select.append(",a.").append(property);
						
						// Each matching AdapterOperation row yields one tuple through the join,
						// and the results are ordered by adapterId before projectionRule turns the
						// tuples into Adapter objects.
						Query<Object[]> query = session.createQuery("SELECT " + select.substring(1) 
								+ " FROM AdapterOperation o INNER JOIN o.adapter a" 
								+ " WHERE o.operationId=:operationId ORDER BY a.adapterId")
								.setParameter("operationId", operationId, StringType.INSTANCE);
						return projectionRule.transformTuples(query.list());
					}
				});
	}
	
	/**
	 * referencingRecord
	 * @param recordId
	 * @return
	 */
	public List<Adapter> referencingRecord(final String recordId) {
		// Results of two queries are combined: adapters that name the record as request or
		// response structure, and adapters with a property whose value equals the record id.
		List<Adapter> adapters = new ArrayList<Adapter>();
		// adapter.requestStructure, adapter.responseStructure
		adapters.addAll(dao.findByCriteria(new HibernateCriteriaCreator() {
			@Override
			public DetachedCriteria createDetachedCriteria(DetachedCriteria criteria) {
				criteria.setProjection(projectionRule.getProjection());
				criteria.setResultTransformer(projectionRule);
				
				// requestStructure or responseStructure
				criteria.add(Restrictions.or(
						Restrictions.eq("requestStructure", recordId),
						Restrictions.eq("responseStructure", recordId)));

				return criteria;
			}
		}));
		// adapterProperty.recordId
		adapters.addAll(dao.getHibernateTemplate()
				.executeWithNativeSession(new HibernateCallback<List<Adapter>>() {
					@Override
					public List<Adapter> doInHibernate(Session session) throws HibernateException {
						// The EXISTS subquery matches a property of any key, as long as its value
						// equals the record id.
						Query<Object[]> query = session.createQuery("SELECT " + projectionRule.getSelectProperties() 
								+ " FROM Adapter apt "
								+ " WHERE EXISTS (FROM AdapterProperty aptp "
								+ " WHERE aptp.pk.adapterId=apt.adapterId "
								+ " AND aptp.propertyValue=:recordId) ")
								.setParameter("recordId", recordId, StringType.INSTANCE);
						return projectionRule.transformTuples(query.list());
					}
				}));
		
		// remove duplicates by adapterId
		HashMap<String, Adapter> hMap = new HashMap<String, Adapter>();
		for(Adapter adapter : adapters)
			hMap.put(adapter.getAdapterId(), adapter);
		
		return new ArrayList<Adapter>(hMap.values());
	}
	
	/**
	 * referencingActivity
	 * @param activityId
	 * @return
	 */
	public List<Adapter> referencingActivity(final String activityId) {
		List<Adapter> adapters = new ArrayList<Adapter>();
		// The first query finds adapters whose telegramHandler names the activity, loading only
		// the projected columns.
		adapters.addAll(dao.findByCriteria(new HibernateCriteriaCreator() {
			@Override
			public DetachedCriteria createDetachedCriteria(DetachedCriteria criteria) {
				criteria.setProjection(projectionRule.getProjection());
				criteria.setResultTransformer(projectionRule);
				
				// telegramHandler
				criteria.add(Restrictions.eq("telegramHandler", activityId));
				
				return criteria;
			}
		}));
		// The second query uses the same property-value match as referencingRecord, this time with
		// the activity id as the value.
		adapters.addAll(dao.getHibernateTemplate()
				.executeWithNativeSession(new HibernateCallback<List<Adapter>>() {
					@Override
					public List<Adapter> doInHibernate(Session session) throws HibernateException {
						Query<Object[]> query = session.createQuery("SELECT " + projectionRule.getSelectProperties() 
								+ " FROM Adapter apt WHERE EXISTS (FROM AdapterProperty aptp WHERE aptp.pk.adapterId=apt.adapterId AND aptp.propertyValue=:activityId)")
								.setParameter("activityId", activityId, StringType.INSTANCE);
						return projectionRule.transformTuples(query.list());
					}
				}));
		
		// remove duplicates by adapterId
		HashMap<String, Adapter> hMap = new HashMap<String, Adapter>();
		for(Adapter adapter : adapters)
			hMap.put(adapter.getAdapterId(), adapter);
		
		return new ArrayList<Adapter>(hMap.values());
	}
}
