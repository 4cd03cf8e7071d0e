/*
 * Composite identifier that pairs an interface id with a property key, so that JPA maps both
 * columns as one embedded key and collections can hash, compare and sort keys by value rather than
 * by reference.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_INTERFACE_PROPERTY: INTERFACE_ID, PROPERTY_KEY. Ordered by the same columns in turn.
 */
@Embeddable
public class InterfacePropertyPK implements Serializable, Comparable<InterfacePropertyPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Orders by interfaceId and breaks ties with propertyKey, both as Strings. For example,
	 * ("A","z") sorts before ("B","a"). A null field throws NullPointerException during
	 * comparison.
	 */
	private static final Comparator<InterfacePropertyPK> ORDER = Comparator.comparing(InterfacePropertyPK::getInterfaceId).thenComparing(InterfacePropertyPK::getPropertyKey);

	@Column(name = "INTERFACE_ID")
	private String interfaceId;
	@Column(name = "PROPERTY_KEY")
	private String propertyKey;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public InterfacePropertyPK() {
	}

	public InterfacePropertyPK(String interfaceId, String propertyKey) {
		this.interfaceId = interfaceId;
		this.propertyKey = propertyKey;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	@Override
	public int hashCode() {
		return Objects.hash(interfaceId, propertyKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances are never equal to this one.
		if (obj == null || getClass() != obj.getClass())
			return false;
		InterfacePropertyPK other = (InterfacePropertyPK) obj;
		return Objects.equals(interfaceId, other.interfaceId) && Objects.equals(propertyKey, other.propertyKey);
	}

	@Override
	public int compareTo(InterfacePropertyPK o) {
		return ORDER.compare(this, o);
	}
}
