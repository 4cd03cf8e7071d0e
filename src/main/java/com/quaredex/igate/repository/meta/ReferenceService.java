/*
 * JPA entity for a row of IGT_REFERENCE_SERVICE, identified by an embedded ReferenceServicePK and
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
@Table(name = "IGT_REFERENCE_SERVICE")
@Proxy(lazy=false)
public class ReferenceService implements Serializable, Comparable<ReferenceService> {
	private static final long serialVersionUID = 6987023995342725666L;
	@EmbeddedId
	private ReferenceServicePK pk;
	/**
	 * The join is read-only: JPA never inserts or updates OPERATION_ID from this field, so
	 * changing operation does not move the stored row.
	 */
	@ManyToOne
	@JoinColumn(name = "OPERATION_ID", nullable=false, insertable=false, updatable=false)
	private Operation operation;
	
	public ReferenceService() {
	}

	public ReferenceServicePK getPk() {
		return pk;
	}

	public void setPk(ReferenceServicePK pk) {
		this.pk = pk;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	@Override
	public int compareTo(ReferenceService o) {
		// Ordering is delegated to the key and needs a non-null pk in both objects.
		return pk.compareTo(o.pk);
	}	
}
