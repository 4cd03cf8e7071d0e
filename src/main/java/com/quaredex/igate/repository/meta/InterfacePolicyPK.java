/*
 * Composite identifier that pairs an adapter id with an interface type as one JPA embedded key,
 * with value-based equality and a readable toString. Unlike its sibling keys it is not Comparable,
 * so sorted collections need their own comparator.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_INTERFACE_POLICY: ADAPTER_ID, INTERFACE_TYPE.
 */
@Embeddable
public class InterfacePolicyPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "ADAPTER_ID")
	private String adapterId;
	@Column(name = "INTERFACE_TYPE")
	private String interfaceType;

	/**
	 * JPA needs a no-argument constructor; both fields stay null until they are set.
	 */
	public InterfacePolicyPK() {
	}

	public InterfacePolicyPK(String adapterId, String interfaceType) {
		this.adapterId = adapterId;
		this.interfaceType = interfaceType;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null fields, so a key that is only partly filled can still be
		// hashed.
		return Objects.hash(adapterId, interfaceType);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so an instance of a subclass never compares equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		InterfacePolicyPK other = (InterfacePolicyPK) obj;
		return Objects.equals(adapterId, other.adapterId) && Objects.equals(interfaceType, other.interfaceType);
	}

	@Override
	public String toString() {
		return "InterfacePolicyPK [adapterId=" + adapterId + ", interfaceType=" + interfaceType + "]";
	}
}
