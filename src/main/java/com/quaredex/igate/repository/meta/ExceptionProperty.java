package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Property row of an exception code. Only the key and value are stored. The cipher and require
 * flags are transient and are not applied on read by ExceptionCode.
 */
@Entity
@Table(name = "IGT_EXCEPTION_PROPERTY")
@org.hibernate.annotations.Proxy(lazy = false)
public class ExceptionProperty implements Serializable, Comparable<ExceptionProperty> {

	private static final long serialVersionUID = 4754910027861233680L;

	// PK
	@EmbeddedId
	private ExceptionPropertyPK																		   pk;

	// PROPERTY_VALUE
	@Column(name = "PROPERTY_VALUE")
	@FieldRestriction(unformalize = 'E', nullable = false)
	private String																					   propertyValue;

	// PARENT
	@ManyToOne
	@JoinColumn(name = "EXCEPTION_CODE", nullable = false, insertable = false, updatable = false)
	private ExceptionCode																			   exceptionCode;

	// CIPHER
	@Transient
	private boolean																					   cipher;

	// REQUIRE
	@Transient
	private boolean																					   require;

	/**
	 * @return the pk
	 */
	public ExceptionPropertyPK getPk() {
		return pk;
	}

	/**
	 * @param pk
	 *            the pk to set
	 */
	public void setPk(ExceptionPropertyPK pk) {
		this.pk = pk;
	}

	/**
	 * @return the propertyValue
	 */
	public String getPropertyValue() {
		return propertyValue;
	}

	/**
	 * @param propertyValue
	 *            the propertyValue to set
	 */
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	/**
	 * @return the exceptionCode
	 */
	public ExceptionCode getExceptionCode() {
		return exceptionCode;
	}

	/**
	 * @param exceptionCode
	 *            the exceptionCode to set
	 */
	public void setExceptionCode(ExceptionCode exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	/**
	 * @return the cipher
	 */
	public boolean isCipher() {
		return cipher;
	}

	/**
	 * @param cipher
	 *            the cipher to set
	 */
	public void setCipher(boolean cipher) {
		this.cipher = cipher;
	}

	/**
	 * @return the require
	 */
	public boolean isRequire() {
		return require;
	}

	/**
	 * @param require
	 *            the require to set
	 */
	public void setRequire(boolean require) {
		this.require = require;
	}

	/**
	 * Orders by composite primary key. Every property being sorted must already have its pk set.
	 */
	@Override
	public int compareTo(ExceptionProperty o) {
		return pk.compareTo(o.pk);
	}
}
