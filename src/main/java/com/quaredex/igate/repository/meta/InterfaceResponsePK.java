/*
 * Composite identifier that pairs an interface id with a record id, so that JPA maps both columns
 * as one embedded key and collections can hash, compare and sort keys by value.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_INTERFACE_RESPONSE: INTERFACE_ID, RECORD_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class InterfaceResponsePK implements Serializable, Comparable<InterfaceResponsePK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Orders by interfaceId and uses recordId only on a tie. Record ids compare as text, so "10"
	 * sorts before "9". A null field throws NullPointerException when compared.
	 */
	private static final Comparator<InterfaceResponsePK> ORDER = Comparator.comparing(InterfaceResponsePK::getInterfaceId).thenComparing(InterfaceResponsePK::getRecordId);

	@Column(name = "INTERFACE_ID")
	private String interfaceId;
	@Column(name = "RECORD_ID")
	private String recordId;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public InterfaceResponsePK() {
	}

	public InterfaceResponsePK(String interfaceId, String recordId) {
		this.interfaceId = interfaceId;
		this.recordId = recordId;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(interfaceId, recordId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances never compare equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		InterfaceResponsePK other = (InterfaceResponsePK) obj;
		return Objects.equals(interfaceId, other.interfaceId) && Objects.equals(recordId, other.recordId);
	}

	@Override
	public int compareTo(InterfaceResponsePK o) {
		return ORDER.compare(this, o);
	}
}
