/*
 * Composite identifier that pairs an operation id with a service id, so that JPA maps both columns
 * as one embedded key and collections can hash, compare and sort keys by value.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_REFERENCE_SERVICE: OPERATION_ID, SERVICE_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class ReferenceServicePK implements Serializable, Comparable<ReferenceServicePK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Groups keys by operationId, then orders the services within an operation by serviceId, both
	 * as Strings. A null field throws NullPointerException, because Comparator.comparing rejects
	 * null keys.
	 */
	private static final Comparator<ReferenceServicePK> ORDER = Comparator.comparing(ReferenceServicePK::getOperationId).thenComparing(ReferenceServicePK::getServiceId);

	@Column(name = "OPERATION_ID")
	private String operationId;
	@Column(name = "SERVICE_ID")
	private String serviceId;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public ReferenceServicePK() {
	}

	public ReferenceServicePK(String operationId, String serviceId) {
		this.operationId = operationId;
		this.serviceId = serviceId;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(operationId, serviceId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances never compare equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ReferenceServicePK other = (ReferenceServicePK) obj;
		return Objects.equals(operationId, other.operationId) && Objects.equals(serviceId, other.serviceId);
	}

	@Override
	public int compareTo(ReferenceServicePK o) {
		return ORDER.compare(this, o);
	}
}
