/*
 * JPA entity for a row of IGT_REFERENCE_OPERATION, keyed by a ReferenceOperationPK that pairs an
 * operation id with a referenced operation id, and linked to the owning Operation; instances sort
 * by that key.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * 레퍼런스 오퍼레이션 객체
 */
@Entity
@Table(name = "IGT_REFERENCE_OPERATION")
@Proxy(lazy=false)
public class ReferenceOperation implements Serializable, Comparable<ReferenceOperation> {
	private static final long serialVersionUID = 8948812174925030864L;
	@EmbeddedId
	private ReferenceOperationPK pk;
	/**
	 * OPERATION_ID is written only through pk.operationId, because this join is neither insertable
	 * nor updatable; keep the key and the association pointing at the same operation.
	 */
	@ManyToOne
	@JoinColumn(name = "OPERATION_ID", nullable=false, insertable=false, updatable=false)
	private Operation operation;
	
	public ReferenceOperation() {
	}

	public ReferenceOperationPK getPk() {
		return pk;
	}

	public void setPk(ReferenceOperationPK pk) {
		this.pk = pk;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	@Override
	public int compareTo(ReferenceOperation o) {
		// Delegates to the key's ordering: operation id first, then the referenced operation id.
		return pk.compareTo(o.pk);
	}	
}
