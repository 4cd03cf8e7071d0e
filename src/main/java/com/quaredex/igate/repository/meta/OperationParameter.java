/*
 * Maps one row of IGT_OPERATION_PARAMETER: a parameter's type and description, keyed by its
 * operation id and position, with a link back to the owning Operation. Sorting delegates to the
 * composite key, so parameters order by operation id and then by position.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table (name = "IGT_OPERATION_PARAMETER")
@Proxy (lazy = false)
public class OperationParameter implements Serializable, Comparable<OperationParameter> {
	private static final long serialVersionUID = 6127743013294845854L;
	
	@EmbeddedId
	private OperationParameterPK pk;
	
	@Column (name = "PARAMETER_TYPE")
	@FieldRestriction (unformalize = 'B', nullable = false)
	private String parameterType;
	
	@Column (name = "PARAMETER_DESC")
	@FieldRestriction (unformalize = 'B')
	private String parameterDesc;
	
	// The join column is neither inserted nor updated from here, so OPERATION_ID is written only
	// through pk.operationId. The two must name the same operation for the row and the link to
	// agree.
	@ManyToOne
	@JoinColumn (name = "OPERATION_ID", nullable = false, insertable = false, updatable = false)
	private Operation operation;
	
	public OperationParameter () {
		super ();
	}

	public OperationParameterPK getPk () {
		return pk;
	}

	public void setPk (OperationParameterPK pk) {
		this.pk = pk;
	}

	public String getParameterType () {
		return parameterType;
	}

	public void setParameterType (String parameterType) {
		this.parameterType = parameterType;
	}

	public String getParameterDesc () {
		return parameterDesc;
	}

	public void setParameterDesc (String parameterDesc) {
		this.parameterDesc = parameterDesc;
	}

	public Operation getOperation () {
		return operation;
	}

	public void setOperation (Operation operation) {
		this.operation = operation;
	}

	@Override
	public int compareTo (OperationParameter o) {
		// Throws NullPointerException if either pk is null.
		return pk.compareTo (o.pk);
	}
}
