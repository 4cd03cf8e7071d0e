/*
 * Composite identifier that pairs a service id with a property key, so that JPA maps both columns
 * as one embedded key and collections can hash, compare and sort keys by value.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_SERVICE_PROPERTY: SERVICE_ID, PROPERTY_KEY. Ordered by the same columns in turn.
 */
@Embeddable
public class ServicePropertyPK implements Serializable, Comparable<ServicePropertyPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Orders by serviceId and breaks ties with propertyKey, both in String natural order. For
	 * example, ("S","a") sorts before ("S","b"). A null field throws NullPointerException.
	 */
	private static final Comparator<ServicePropertyPK> ORDER = Comparator.comparing(ServicePropertyPK::getServiceId).thenComparing(ServicePropertyPK::getPropertyKey);

	@Column(name = "SERVICE_ID")
	private String serviceId;
	@Column(name = "PROPERTY_KEY")
	private String propertyKey;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public ServicePropertyPK() {
	}

	public ServicePropertyPK(String serviceId, String propertyKey) {
		this.serviceId = serviceId;
		this.propertyKey = propertyKey;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serviceId, propertyKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances are never equal to this one.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ServicePropertyPK other = (ServicePropertyPK) obj;
		return Objects.equals(serviceId, other.serviceId) && Objects.equals(propertyKey, other.propertyKey);
	}

	@Override
	public int compareTo(ServicePropertyPK o) {
		return ORDER.compare(this, o);
	}
}
