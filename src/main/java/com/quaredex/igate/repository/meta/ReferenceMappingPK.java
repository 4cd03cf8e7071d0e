/*
 * Composite identifier that pairs an operation id with a mapping id, so that JPA maps both columns
 * as one embedded key and collections can hash, compare and sort keys by value.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_REFERENCE_MAPPING: OPERATION_ID, MAPPING_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class ReferenceMappingPK implements Serializable, Comparable<ReferenceMappingPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Groups keys by operationId, then orders the mappings within an operation by mappingId, both
	 * as Strings. A null field throws NullPointerException during comparison.
	 */
	private static final Comparator<ReferenceMappingPK> ORDER = Comparator.comparing(ReferenceMappingPK::getOperationId).thenComparing(ReferenceMappingPK::getMappingId);

	@Column(name = "OPERATION_ID")
	private String operationId;
	@Column(name = "MAPPING_ID")
	private String mappingId;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public ReferenceMappingPK() {
	}

	public ReferenceMappingPK(String operationId, String mappingId) {
		this.operationId = operationId;
		this.mappingId = mappingId;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getMappingId() {
		return mappingId;
	}

	public void setMappingId(String mappingId) {
		this.mappingId = mappingId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(operationId, mappingId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances never compare equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ReferenceMappingPK other = (ReferenceMappingPK) obj;
		return Objects.equals(operationId, other.operationId) && Objects.equals(mappingId, other.mappingId);
	}

	@Override
	public int compareTo(ReferenceMappingPK o) {
		return ORDER.compare(this, o);
	}
}
