package com.quaredex.imanager.common.property;

import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * Repository of the property definitions and option values.
 */
@Repository
public class PropertyRepository extends MetaRepository<PropertyPK, Property> {

	public PropertyRepository() {
		super(Property.class);
	}

	/**
	 * Returns the properties of a group.
	 * 
	 * @param propertyId
	 *            the property group
	 * @param orderByKey
	 *            whether they are ordered by key
	 */
	public List<Property> getProperties(String propertyId, boolean orderByKey) {
		// Without orderByKey the rows come back in whatever order the database returns them.
		return dao.findByCriteria(criteria -> {
			// Only the group part of the composite key is matched, so every key of the group is
			// returned.
			criteria.add(Restrictions.eq("pk.propertyId", propertyId));
			if (orderByKey)
				criteria.addOrder(Order.asc("pk.propertyKey"));
			return criteria;
		});
	}
}
