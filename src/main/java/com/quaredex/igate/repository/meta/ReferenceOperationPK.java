/*
 * Embedded composite key of a reference-operation row, pairing the owning operation id with the
 * referenced operation id. Equality and hashing use both fields and accept nulls. Ordering sorts
 * by the owning id first, then by the referenced id.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class ReferenceOperationPK implements Serializable, Comparable<ReferenceOperationPK> {
	private static final long serialVersionUID = -4668138360839199931L;
	@Column(name = "OPERATION_ID")
	private String operationId;
	@Column(name = "REFERENCE_OPERATION_ID")
	private String referenceOperationId;
	
	/**
	 * JPA needs a no-argument constructor to instantiate the key when it reads rows; both ids
	 * start out null.
	 */
	public ReferenceOperationPK() {
	}
	
	public ReferenceOperationPK(String operationId, String referenceOperationId) {
		this.operationId = operationId;
		this.referenceOperationId = referenceOperationId;
	}
	
	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getReferenceOperationId() {
		return referenceOperationId;
	}

	public void setReferenceOperationId(String referenceOperationId) {
		this.referenceOperationId = referenceOperationId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields contribute 0, so ("A", null) hashes to 31 * (31 + "A".hashCode()).
		result = prime * result + ((operationId == null) ? 0 : operationId.hashCode());
		result = prime * result + ((referenceOperationId == null) ? 0 : referenceOperationId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class matching means a subclass instance is never equal, even with identical ids.
		if (getClass() != obj.getClass())
			return false;
		ReferenceOperationPK other = (ReferenceOperationPK) obj;
		if (operationId == null) {
			if (other.operationId != null)
				return false;
		} else if (!operationId.equals(other.operationId))
			return false;
		if (referenceOperationId == null) {
			if (other.referenceOperationId != null)
				return false;
		} else if (!referenceOperationId.equals(other.referenceOperationId))
			return false;
		return true;
	}

	@Override
	public int compareTo(ReferenceOperationPK o) {
		// Both ids must be non-null in both keys. For example, ("OP1","X") sorts before
		// ("OP2","A") because the second id is consulted only when the first ids are equal.
		int ret = operationId.compareTo(o.operationId);
		return 0 == ret ? referenceOperationId.compareTo(o.referenceOperationId) : ret;
	}
}
