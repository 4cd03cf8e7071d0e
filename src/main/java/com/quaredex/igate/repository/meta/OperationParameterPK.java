/*
 * Composite key of an operation id plus a parameter position, with null-safe value equality and
 * hashing, and a natural order that sorts by id and then by position.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;

public class OperationParameterPK implements Serializable, Comparable<OperationParameterPK> {
	private static final long serialVersionUID = 9219712944044977428L;
	
	@Column (name = "OPERATION_ID")
	private String operationId;
	
	@Column (name = "PARAMETER_ORDER")
	private int parameterOrder;
	
	public OperationParameterPK () {
		super ();
	}
	
	/**
	 * The id fills the same OPERATION_ID column that OperationParameter's operation link reads.
	 */
	public OperationParameterPK (String operationId, int parameterOrder) {
		super ();
		this.operationId = operationId;
		this.parameterOrder = parameterOrder;
	}

	public String getOperationId () {
		return operationId;
	}

	public void setOperationId (String operationId) {
		this.operationId = operationId;
	}

	public int getparameterOrder () {
		return parameterOrder;
	}

	public void setParameterOrder (int parameterOrder) {
		this.parameterOrder = parameterOrder;
	}

	@Override
	public int hashCode () {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((operationId == null) ? 0 : operationId.hashCode ());
		// The position is added raw: with a null id and order 3 the result is 31 * (31 * 1 + 0) +
		// 3 = 964.
		result = prime * result + parameterOrder;
		return result;
	}

	@Override
	public boolean equals (Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass () != obj.getClass ()) return false;
		OperationParameterPK other = (OperationParameterPK) obj;
		if (operationId == null) {
			if (other.operationId != null) return false;
		}
		else if (!operationId.equals(other.operationId)) return false;
		if (parameterOrder != other.parameterOrder) return false;
		return true;
	}

	@Override
	public String toString () {
		return "OperationParameterPK [operationId=" + operationId + ", parameterOrder=" + parameterOrder + "]";
	}

	@Override
	public int compareTo (OperationParameterPK o) {
		// Ids are compared first, and the orders break ties by subtraction: ("OP1", 2) against
		// ("OP1", 5) gives 2 - 5 = -3, which places the first key earlier. A null operationId on
		// either side throws.
		int ret = operationId.compareTo (o.operationId);
		return 0 == ret? parameterOrder - o.parameterOrder: ret;
	}
}
