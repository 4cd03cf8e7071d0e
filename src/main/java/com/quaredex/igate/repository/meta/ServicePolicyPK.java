/*
 * Composite identifier that pairs an adapter id with a service type as one JPA embedded key, with
 * value-based equality and a readable toString. It is not Comparable, so sorted collections need
 * their own comparator.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_SERVICE_POLICY: ADAPTER_ID, SERVICE_TYPE.
 */
@Embeddable
public class ServicePolicyPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "ADAPTER_ID")
	private String adapterId;
	@Column(name = "SERVICE_TYPE")
	private String serviceType;

	/**
	 * JPA needs a no-argument constructor; both fields stay null until they are set.
	 */
	public ServicePolicyPK() {
	}

	public ServicePolicyPK(String adapterId, String serviceType) {
		this.adapterId = adapterId;
		this.serviceType = serviceType;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, so a key that is only partly filled can still be
		// hashed.
		return Objects.hash(adapterId, serviceType);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances never compare equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ServicePolicyPK other = (ServicePolicyPK) obj;
		return Objects.equals(adapterId, other.adapterId) && Objects.equals(serviceType, other.serviceType);
	}

	@Override
	public String toString() {
		return "ServicePolicyPK [adapterId=" + adapterId + ", serviceType=" + serviceType + "]";
	}
}
