/*
 * Composite key embedded in the exception-property entity, one row per property key of an
 * exception code. Equality, hashing and ordering use the exception code and then the property key.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_EXCEPTION_PROPERTY: EXCEPTION_CODE, PROPERTY_KEY. Ordered by the same columns in turn.
 */
@Embeddable
public class ExceptionPropertyPK implements Serializable, Comparable<ExceptionPropertyPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Codes compare as text, not as numbers, so code "E100" sorts before "E20"; the property key
	 * only breaks ties. A null part throws NullPointerException.
	 */
	private static final Comparator<ExceptionPropertyPK> ORDER = Comparator.comparing(ExceptionPropertyPK::getExceptionCode).thenComparing(ExceptionPropertyPK::getPropertyKey);

	@Column(name = "EXCEPTION_CODE")
	private String exceptionCode;
	@Column(name = "PROPERTY_KEY")
	private String propertyKey;

	public ExceptionPropertyPK() {
	}

	public ExceptionPropertyPK(String exceptionCode, String propertyKey) {
		this.exceptionCode = exceptionCode;
		this.propertyKey = propertyKey;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}

	public void setExceptionCode(String exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals checks, as hash-based collections require.
		return Objects.hash(exceptionCode, propertyKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match; two keys with both parts null are equal here, even though
		// compareTo would throw on them.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ExceptionPropertyPK other = (ExceptionPropertyPK) obj;
		return Objects.equals(exceptionCode, other.exceptionCode) && Objects.equals(propertyKey, other.propertyKey);
	}

	@Override
	public int compareTo(ExceptionPropertyPK o) {
		return ORDER.compare(this, o);
	}
}
