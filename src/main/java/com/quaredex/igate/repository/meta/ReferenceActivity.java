/*
 * JPA entity for a row of IGT_REFERENCE_ACTIVITY, identified by an embedded ReferenceActivityPK
 * and linked many-to-one to its owning Operation; instances sort by their key.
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
@Table(name = "IGT_REFERENCE_ACTIVITY")
@Proxy(lazy=false)
public class ReferenceActivity implements Serializable, Comparable<ReferenceActivity> {
	private static final long serialVersionUID = 6987023995342725666L;
	@EmbeddedId
	private ReferenceActivityPK pk;
	/**
	 * With insertable and updatable false, JPA never writes OPERATION_ID from this association, so
	 * setting operation alone does not change the stored id.
	 */
	@ManyToOne
	@JoinColumn(name = "OPERATION_ID", nullable=false, insertable=false, updatable=false)
	private Operation operation;
	
	public ReferenceActivity() {
	}

	public ReferenceActivityPK getPk() {
		return pk;
	}

	public void setPk(ReferenceActivityPK pk) {
		this.pk = pk;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	@Override
	public int compareTo(ReferenceActivity o) {
		// Delegates ordering to the key; pk must be non-null on both sides.
		return pk.compareTo(o.pk);
	}
}
