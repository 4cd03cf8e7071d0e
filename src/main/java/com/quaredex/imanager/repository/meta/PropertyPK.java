package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_PROPERTY: PROPERTY_ID (the property group, e.g. "Property.Instance"), PROPERTY_KEY.
 */
@Embeddable
public class PropertyPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "PROPERTY_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String propertyId;

	@Column(name = "PROPERTY_KEY")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String propertyKey;

	/**
	 * JPA builds embedded keys through this no-argument constructor.
	 */
	public PropertyPK() {
	}

	/**
	 * @param propertyId
	 *            the property group
	 * @param propertyKey
	 *            the key in the group
	 */
	public PropertyPK(String propertyId, String propertyKey) {
		this.propertyId = propertyId;
		this.propertyKey = propertyKey;
	}

	/** @return the property group */
	public String getPropertyId() {
		return propertyId;
	}

	/** @param propertyId the property group */
	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	/** @return the key in the group */
	public String getPropertyKey() {
		return propertyKey;
	}

	/** @param propertyKey the key in the group */
	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	@Override
	public int hashCode() {
		// Both parts are hashed and may be null; equal keys always give equal hashes.
		return Objects.hash(propertyId, propertyKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Needs the exact class, so an instance of a subclass never equals a PropertyPK.
		if (obj == null || getClass() != obj.getClass())
			return false;
		PropertyPK other = (PropertyPK) obj;
		return Objects.equals(propertyId, other.propertyId) && Objects.equals(propertyKey, other.propertyKey);
	}
}
