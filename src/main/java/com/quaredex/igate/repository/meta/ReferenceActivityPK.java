/*
 * Composite identifier that pairs an operation id with an activity id, so that JPA maps both
 * columns as one embedded key and collections can hash, compare and sort keys by value.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_REFERENCE_ACTIVITY: OPERATION_ID, ACTIVITY_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class ReferenceActivityPK implements Serializable, Comparable<ReferenceActivityPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Groups keys by operationId, then orders the activities within an operation by activityId,
	 * both as Strings. A null field throws NullPointerException, because Comparator.comparing
	 * rejects null keys.
	 */
	private static final Comparator<ReferenceActivityPK> ORDER = Comparator.comparing(ReferenceActivityPK::getOperationId).thenComparing(ReferenceActivityPK::getActivityId);

	@Column(name = "OPERATION_ID")
	private String operationId;
	@Column(name = "ACTIVITY_ID")
	private String activityId;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public ReferenceActivityPK() {
	}

	public ReferenceActivityPK(String operationId, String activityId) {
		this.operationId = operationId;
		this.activityId = activityId;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(operationId, activityId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances are never equal to this one.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ReferenceActivityPK other = (ReferenceActivityPK) obj;
		return Objects.equals(operationId, other.operationId) && Objects.equals(activityId, other.activityId);
	}

	@Override
	public int compareTo(ReferenceActivityPK o) {
		return ORDER.compare(this, o);
	}
}
