package com.quaredex.imanager.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * A property definition or option value: value, description and the cipher, required and cache flags.
 */
@Entity
@Table(name = "IGT_PROPERTY")
@NamedQuery(name = Property.SELECT_BY_ID, query = "FROM Property WHERE pk.propertyId = :propertyId ORDER BY pk.propertyKey")
@Proxy(lazy = false)
public class Property implements Serializable {
	private static final long serialVersionUID = 1L;

	/** All properties of a group (param propertyId), by key. */
	public static final String SELECT_BY_ID = "Property.Select.ById.1";

	/**
	 * The key is the group (propertyId) and the key within it. SELECT_BY_ID lists one group by
	 * propertyKey.
	 */
	@EmbeddedId
	private PropertyPK pk;

	@Column(name = "PROPERTY_VALUE")
	@FieldRestriction(unformalize = 'E')
	private String propertyValue;

	@Column(name = "PROPERTY_DESC")
	@FieldRestriction(unformalize = 'E')
	private String propertyDesc;

	/**
	 * The flags default to 'N', so a new definition is plain, optional and uncached until set.
	 */
	@Column(name = "CIPHER_YN")
	private char cipherYn = 'N';

	@Column(name = "REQUIRE_YN")
	private char requireYn = 'N';

	@Column(name = "CACHE_YN")
	private char cacheYn = 'N';

	/** @return the key */
	public PropertyPK getPk() {
		return pk;
	}

	/** @param pk the key */
	public void setPk(PropertyPK pk) {
		this.pk = pk;
	}

	/** @return the value, encrypted when cipherYn is 'Y' */
	public String getPropertyValue() {
		return propertyValue;
	}

	/** @param propertyValue the value */
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	/** @return the description */
	public String getPropertyDesc() {
		return propertyDesc;
	}

	/** @param propertyDesc the description */
	public void setPropertyDesc(String propertyDesc) {
		this.propertyDesc = propertyDesc;
	}

	/** @return 'Y' when values of this key are stored encrypted */
	public char getCipherYn() {
		return cipherYn;
	}

	/** @param cipherYn 'Y' when values of this key are stored encrypted */
	public void setCipherYn(char cipherYn) {
		this.cipherYn = cipherYn;
	}

	/** @return 'Y' when the key is required */
	public char getRequireYn() {
		return requireYn;
	}

	/** @param requireYn 'Y' when the key is required */
	public void setRequireYn(char requireYn) {
		this.requireYn = requireYn;
	}

	/** @return 'Y' when runtimes keep the property in their cache */
	public char getCacheYn() {
		return cacheYn;
	}

	/** @param cacheYn 'Y' when runtimes keep the property in their cache */
	public void setCacheYn(char cacheYn) {
		this.cacheYn = cacheYn;
	}

	/** Properties are the same by key: AdapterWizardController looks a definition up in a list with a Property holding only its key. */
	@Override
	public int hashCode() {
		// A null key hashes to 0, matching equals, where two null keys are equal.
		return Objects.hashCode(pk);
	}

	@Override
	public boolean equals(Object obj) {
		// Only pk counts, so rows with one key but different values are equal. Because instanceof
		// is used, a subclass instance can also be equal.
		return this == obj || (obj instanceof Property && Objects.equals(pk, ((Property) obj).pk));
	}
}
