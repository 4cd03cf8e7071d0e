/*
 * Composite identifier that pairs an operation id with a query id, so that JPA maps both columns
 * as one embedded key and collections can hash, compare and sort keys by value.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_REFERENCE_QUERY: OPERATION_ID, QUERY_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class ReferenceQueryPK implements Serializable, Comparable<ReferenceQueryPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Groups keys by operationId, then orders the queries within an operation by queryId in String
	 * order. Comparing a key that has a null field throws NullPointerException.
	 */
	private static final Comparator<ReferenceQueryPK> ORDER = Comparator.comparing(ReferenceQueryPK::getOperationId).thenComparing(ReferenceQueryPK::getQueryId);

	@Column(name = "OPERATION_ID")
	private String operationId;
	@Column(name = "QUERY_ID")
	private String queryId;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public ReferenceQueryPK() {
	}

	public ReferenceQueryPK(String operationId, String queryId) {
		this.operationId = operationId;
		this.queryId = queryId;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getQueryId() {
		return queryId;
	}

	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(operationId, queryId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances are never equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ReferenceQueryPK other = (ReferenceQueryPK) obj;
		return Objects.equals(operationId, other.operationId) && Objects.equals(queryId, other.queryId);
	}

	@Override
	public int compareTo(ReferenceQueryPK o) {
		return ORDER.compare(this, o);
	}
}
