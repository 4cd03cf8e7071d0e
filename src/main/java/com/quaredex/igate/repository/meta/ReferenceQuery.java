/*
 * JPA entity for a row of IGT_REFERENCE_QUERY, identified by an embedded ReferenceQueryPK and
 * linked many-to-one to its Operation; instances sort by their key.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_REFERENCE_QUERY")
@Proxy(lazy=false)
public class ReferenceQuery implements Serializable, Comparable<ReferenceQuery> {
	private static final long serialVersionUID = 6987023995342725666L;
	@EmbeddedId
	private ReferenceQueryPK pk;
	/**
	 * Since the join column is neither insertable nor updatable, JPA writes OPERATION_ID through
	 * another mapping, never through this field.
	 */
	@ManyToOne
	@JoinColumn(name = "OPERATION_ID", nullable=false, insertable=false, updatable=false)
	private Operation operation;
	
	public ReferenceQuery() {
	}

	public ReferenceQueryPK getPk() {
		return pk;
	}

	public void setPk(ReferenceQueryPK pk) {
		this.pk = pk;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	@Override
	public int compareTo(ReferenceQuery o) {
		// Requires a non-null pk on both sides and uses the key's own ordering.
		return pk.compareTo(o.pk);
	}
}
