package com.quaredex.imanager.common.property;

import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;
import com.quaredex.imanager.service.MetaService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service of the properties; its bean is the subclass that also refreshes the runtimes' caches.
 */
public class PropertyService extends MetaService<PropertyPK, Property> {

	/**
	 * Sets the property repository.
	 */
	@Autowired
	public void setPropertyRepository(PropertyRepository propertyRepository) {
		setRepository(propertyRepository);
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
		// The cast relies on the repository being the one set by setPropertyRepository.
		return ((PropertyRepository) repository).getProperties(propertyId, orderByKey);
	}

	/**
	 * Returns the stored value of the property, or the default when there is none.
	 */
	public String getProperty(String propertyId, String propertyKey, String defaultValue) {
		Property property = get(new PropertyPK(propertyId, propertyKey));
		return null != property ? property.getPropertyValue() : defaultValue;
	}

	/**
	 * Returns the stored value of the property as a number, or the default when there is none.
	 */
	public int getProperty(String propertyId, String propertyKey, int defaultValue) {
		// A stored row whose value is null also falls back to the default.
		String value = getProperty(propertyId, propertyKey, (String) null);
		// Surrounding spaces are trimmed. A non-numeric stored value throws NumberFormatException
		// instead of returning the default.
		return null != value ? Integer.parseInt(value.trim()) : defaultValue;
	}
}
