/*
 * Composite identifier that pairs an interface id with a service id, so that JPA maps both columns
 * as one embedded key and collections can hash, compare and sort keys by value.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_INTERFACE_SERVICE: INTERFACE_ID, SERVICE_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class InterfaceServicePK implements Serializable, Comparable<InterfaceServicePK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Orders by interfaceId and breaks ties with serviceId, both in String natural order. A null
	 * in either field throws NullPointerException, because Comparator.comparing rejects null keys.
	 */
	private static final Comparator<InterfaceServicePK> ORDER = Comparator.comparing(InterfaceServicePK::getInterfaceId).thenComparing(InterfaceServicePK::getServiceId);

	@Column(name = "INTERFACE_ID")
	private String interfaceId;
	@Column(name = "SERVICE_ID")
	private String serviceId;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public InterfaceServicePK() {
	}

	public InterfaceServicePK(String interfaceId, String serviceId) {
		this.interfaceId = interfaceId;
		this.serviceId = serviceId;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(interfaceId, serviceId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances are never equal to this one.
		if (obj == null || getClass() != obj.getClass())
			return false;
		InterfaceServicePK other = (InterfaceServicePK) obj;
		return Objects.equals(interfaceId, other.interfaceId) && Objects.equals(serviceId, other.serviceId);
	}

	@Override
	public int compareTo(InterfaceServicePK o) {
		return ORDER.compare(this, o);
	}
}
