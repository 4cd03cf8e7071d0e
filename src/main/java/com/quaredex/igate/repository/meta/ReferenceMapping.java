/*
 * JPA entity for a row of IGT_REFERENCE_MAPPING, identified by an embedded ReferenceMappingPK and
 * tied many-to-one to its Operation. It also holds a transient Mapping object, and instances sort
 * by their key.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

/**
 * 레퍼런스 매핑 객체
 */
@Entity
@Table(name = "IGT_REFERENCE_MAPPING")
@Proxy(lazy=false)
public class ReferenceMapping implements Serializable, Comparable<ReferenceMapping> {
	private static final long serialVersionUID = 6987023995342725666L;
	@EmbeddedId
	private ReferenceMappingPK pk;
	/**
	 * This association is read-only for OPERATION_ID: JPA neither inserts nor updates the column
	 * from it, so assigning a different operation leaves the stored id unchanged.
	 */
	@ManyToOne
	@JoinColumn(name = "OPERATION_ID", nullable=false, insertable=false, updatable=false)
	private Operation operation;
	/**
	 * Not persisted, so it is null after every load until something sets it.
	 */
	@Transient
	private Mapping mappingObject;
	
	public ReferenceMapping() {
	}

	public ReferenceMappingPK getPk() {
		return pk;
	}

	public void setPk(ReferenceMappingPK pk) {
		this.pk = pk;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public Mapping getMappingObject() {
		return mappingObject;
	}

	public void setMappingObject(Mapping mappingObject) {
		this.mappingObject = mappingObject;
	}

	@Override
	public int compareTo(ReferenceMapping o) {
		// Ordering comes entirely from the embedded key, which must be non-null.
		return pk.compareTo(o.pk);
	}	
}
