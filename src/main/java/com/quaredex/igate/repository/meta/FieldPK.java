/*
 * Composite key embedded in the field entity, one row per field id within a record id. Equality,
 * hashing and ordering use record id and then field id, so sorted keys list each record's fields
 * together.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_FIELD: RECORD_ID, FIELD_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class FieldPK implements Serializable, Comparable<FieldPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Text order on both ids, so within a record field "F10" sorts before "F2", ordered by id text
	 * alone; null ids throw NullPointerException.
	 */
	private static final Comparator<FieldPK> ORDER = Comparator.comparing(FieldPK::getRecordId).thenComparing(FieldPK::getFieldId);

	@Column(name = "RECORD_ID")
	private String recordId;
	@Column(name = "FIELD_ID")
	private String fieldId;

	/**
	 * Used by JPA on load; the ids stay null until set.
	 */
	public FieldPK() {
	}

	public FieldPK(String recordId, String fieldId) {
		this.recordId = recordId;
		this.fieldId = fieldId;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(recordId, fieldId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		FieldPK other = (FieldPK) obj;
		return Objects.equals(recordId, other.recordId) && Objects.equals(fieldId, other.fieldId);
	}

	@Override
	public int compareTo(FieldPK o) {
		return ORDER.compare(this, o);
	}
}
