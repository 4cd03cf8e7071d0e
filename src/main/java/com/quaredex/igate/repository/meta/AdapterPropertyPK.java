/*
 * Composite key embedded in the adapter-property entity, one row per property key of an adapter.
 * Equality, hashing and ordering all use the adapter id and property key, so keys sort by adapter
 * and then by property.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_ADAPTER_PROPERTY: ADAPTER_ID, PROPERTY_KEY. Ordered by the same columns in turn.
 */
@Embeddable
public class AdapterPropertyPK implements Serializable, Comparable<AdapterPropertyPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Plain String order on both parts, so key "b" of adapter "A" sorts before key "a" of adapter
	 * "B"; a null part throws NullPointerException when compared.
	 */
	private static final Comparator<AdapterPropertyPK> ORDER = Comparator.comparing(AdapterPropertyPK::getAdapterId).thenComparing(AdapterPropertyPK::getPropertyKey);

	@Column(name = "ADAPTER_ID")
	private String adapterId;
	@Column(name = "PROPERTY_KEY")
	private String propertyKey;

	/**
	 * Used by JPA to build the key on load; both parts stay null until set, so such a key must be
	 * filled before it is compared.
	 */
	public AdapterPropertyPK() {
	}

	public AdapterPropertyPK(String adapterId, String propertyKey) {
		this.adapterId = adapterId;
		this.propertyKey = propertyKey;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	@Override
	public int hashCode() {
		return Objects.hash(adapterId, propertyKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AdapterPropertyPK other = (AdapterPropertyPK) obj;
		return Objects.equals(adapterId, other.adapterId) && Objects.equals(propertyKey, other.propertyKey);
	}

	@Override
	public int compareTo(AdapterPropertyPK o) {
		return ORDER.compare(this, o);
	}
}
