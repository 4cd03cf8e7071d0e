/*
 * Serves as the embeddable composite key of the data transaction log, mapping transactionDate to
 * TRANSACTION_DATE and transactionId to TRANSACTION_ID. equals and hashCode both use exactly these
 * two fields, so keys that match part for part, with null matching null, are interchangeable in
 * hash sets and persistence contexts.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_DATA_TRANSACTION_LOG: TRANSACTION_DATE, TRANSACTION_ID.
 */
@Embeddable
public class DataTransactionLogPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "TRANSACTION_DATE")
	private String transactionDate;
	@Column(name = "TRANSACTION_ID")
	private String transactionId;

	/**
	 * JPA builds embeddables through this no-argument constructor and then fills the fields.
	 */
	public DataTransactionLogPK() {
	}

	public DataTransactionLogPK(String transactionDate, String transactionId) {
		this.transactionDate = transactionDate;
		this.transactionId = transactionId;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(transactionDate, transactionId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing classes rather than using instanceof keeps a subclass key from ever equalling
		// this one.
		if (obj == null || getClass() != obj.getClass())
			return false;
		DataTransactionLogPK other = (DataTransactionLogPK) obj;
		return Objects.equals(transactionDate, other.transactionDate) && Objects.equals(transactionId, other.transactionId);
	}
}
