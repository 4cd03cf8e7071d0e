/*
 * Serves as the embeddable composite key of the exception log, mapping exceptionDateTime to
 * EXCEPTION_DATE_TIME and exceptionId to EXCEPTION_ID. equals and hashCode both use exactly these
 * two fields, with null matching null.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of the exception-log table: EXCEPTION_DATE_TIME, EXCEPTION_ID.
 */
@Embeddable
public class ExceptionLogPK implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Held as a String, so equality is exact text: two different formats of the same instant are
	 * different keys.
	 */
	@Column(name = "EXCEPTION_DATE_TIME")
	private String exceptionDateTime;
	@Column(name = "EXCEPTION_ID")
	private String exceptionId;

	/**
	 * No-argument constructor that JPA uses before filling the fields.
	 */
	public ExceptionLogPK() {
	}

	public ExceptionLogPK(String exceptionDateTime, String exceptionId) {
		this.exceptionDateTime = exceptionDateTime;
		this.exceptionId = exceptionId;
	}

	public String getExceptionDateTime() {
		return exceptionDateTime;
	}

	public void setExceptionDateTime(String exceptionDateTime) {
		this.exceptionDateTime = exceptionDateTime;
	}

	public String getExceptionId() {
		return exceptionId;
	}

	public void setExceptionId(String exceptionId) {
		this.exceptionId = exceptionId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(exceptionDateTime, exceptionId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Only an exact class match can compare equal, so subclasses never do.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ExceptionLogPK other = (ExceptionLogPK) obj;
		return Objects.equals(exceptionDateTime, other.exceptionDateTime) && Objects.equals(exceptionId, other.exceptionId);
	}
}
