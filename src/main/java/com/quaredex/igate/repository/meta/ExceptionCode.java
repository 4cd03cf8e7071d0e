/*
 * Maps one IGT_EXCEPTION_CODE row as a JPA entity with an eagerly loaded map of ExceptionProperty
 * children keyed by their embedded key. The typed getProperty overloads share one private lookup
 * that builds an ExceptionPropertyPK from this code and the requested key. Each overload then
 * converts the stored string or falls back to the caller's default. Unlike Connector, the lookup
 * returns stored values as they are, without checking the cipher flag.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Proxy(lazy = false) keeps Hibernate from handing out lazy proxies for this class. The property
 * map is mapped by the exceptionCode field on ExceptionProperty, which owns the join column.
 */
@Entity
@Table(name = "IGT_EXCEPTION_CODE")
@org.hibernate.annotations.Proxy(lazy = false)public class ExceptionCode
																 implements
																	 Serializable,
																	 PropertiedMeta {

	private static final long serialVersionUID = -4848424749211252404L;

	// EXCEPTION_CODE
	@Id
	@Column(name = "EXCEPTION_CODE")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String																							   exceptionCode;

	// STANDARD_CODE
	@Column(name = "STANDARD_CODE")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String																							   standardCode;

	// EXCEPTION_DESC
	@Column(name = "EXCEPTION_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String																							   exceptionDesc;

	// PROPERTY
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "exceptionCode",
			orphanRemoval = true)
	@MapKey(name = "pk")
	@org.hibernate.annotations.Fetch(org.hibernate.annotations.FetchMode.SELECT)
	private Map<ExceptionPropertyPK, ExceptionProperty>														   exceptionProperty;

	// PROPERTY TRANSIENT
	@Transient
	@FieldRestriction(childClass = ExceptionProperty.class)
	private List<ExceptionProperty>																			   exceptionProperties;

	/**
	 * @return the exceptionCode
	 */
	public String getExceptionCode() {
		return exceptionCode;
	}

	/**
	 * @param exceptionCode
	 *            the exceptionCode to set
	 */
	public void setExceptionCode(String exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	/**
	 * @return the standardCode
	 */
	public String getStandardCode() {
		return standardCode;
	}

	/**
	 * @param standardCode
	 *            the standardCode to set
	 */
	public void setStandardCode(String standardCode) {
		this.standardCode = standardCode;
	}

	/**
	 * @return the exceptionDesc
	 */
	public String getExceptionDesc() {
		return exceptionDesc;
	}

	/**
	 * @param exceptionDesc
	 *            the exceptionDesc to set
	 */
	public void setExceptionDesc(String exceptionDesc) {
		this.exceptionDesc = exceptionDesc;
	}

	/**
	 * @return the exceptionProperty
	 */
	public Map<ExceptionPropertyPK, ExceptionProperty> getExceptionProperty() {
		// Returns the live map, not a copy. orphanRemoval deletes an entry removed from it from
		// IGT_EXCEPTION_PROPERTY on flush, and cascade ALL saves or deletes children along with
		// this row.
		return exceptionProperty;
	}

	/**
	 * @param exceptionProperty
	 *            the exceptionProperty to set
	 */
	public void setExceptionProperty(Map<ExceptionPropertyPK, ExceptionProperty> exceptionProperty) {
		this.exceptionProperty = exceptionProperty;
	}

	/**
	 * @return the exceptionProperties
	 */
	public List<ExceptionProperty> getExceptionProperties() {
		// Transient list that this class never syncs with the map; getProperty reads only the map.
		return exceptionProperties;
	}

	/**
	 * @param exceptionProperties
	 *            the exceptionProperties to set
	 */
	public void setExceptionProperties(List<ExceptionProperty> exceptionProperties) {
		this.exceptionProperties = exceptionProperties;
	}

	/**
	 * Returns defaultValue only when no entry exists for the key; an entry holding a null value
	 * returns null.
	 */
	@Override
	public String getProperty(String propertyKey, String defaultValue) {
		ExceptionProperty value = getExceptionProperty(propertyKey);
		return null == value ? defaultValue : value.getPropertyValue();
	}

	/**
	 * A non-numeric or out-of-range value such as "abc" or "3000000000" makes parsing throw, and
	 * the catch returns defaultValue.
	 */
	@Override
	public int getProperty(String propertyKey, int defaultValue) {
		ExceptionProperty value = getExceptionProperty(propertyKey);

		try {
			return null == value ? defaultValue : Integer.parseInt(value.getPropertyValue());
		} catch (Throwable th) {
			return defaultValue;
		}
	}

	@Override
	public long getProperty(String propertyKey, long defaultValue) {
		ExceptionProperty value = getExceptionProperty(propertyKey);

		try {
			return null == value ? defaultValue : Long.parseLong(value.getPropertyValue());
		} catch (Throwable th) {
			return defaultValue;
		}
	}

	/**
	 * A present value gives true only for "true" in any letter case; anything else yields false,
	 * never the default.
	 */
	@Override
	public boolean getProperty(String propertyKey, boolean defaultValue) {
		ExceptionProperty value = getExceptionProperty(propertyKey);

		try {
			return null == value ? defaultValue : Boolean.parseBoolean(value.getPropertyValue());
		} catch (Throwable th) {
			return defaultValue;
		}
	}

	/**
	 * Both exceptionCode and the map must be set, since the key is built from this code's id and
	 * the map is read directly.
	 */
	private ExceptionProperty getExceptionProperty(String propertyKey) {
		return exceptionProperty.get(new ExceptionPropertyPK(exceptionCode, propertyKey));
	}
}
