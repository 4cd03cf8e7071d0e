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
 * One key/value setting of a connector. The value is the only persisted column besides the key.
 * The cipher, require and description flags are transient and are lost on reload.
 */
@Entity
@Table(name = "IGT_CONNECTOR_PROPERTY")
@org.hibernate.annotations.Proxy(lazy = false)
public class ConnectorProperty implements Serializable, Comparable<ConnectorProperty> {

	private static final long serialVersionUID = -1046759149238585400L;

	// PK
	@EmbeddedId
	private ConnectorPropertyPK																			   pk;

	// PROPERTY_VALUE
	@Column(name = "PROPERTY_VALUE")
	@FieldRestriction(unformalize = 'E', nullable = false)
	private String																						   propertyValue;

	// PARENT
	@ManyToOne
	@JoinColumn(name = "CONNECTOR_ID", nullable = false, insertable = false, updatable = false)
	private Connector																					   connector;

	// CIPHER
	@Transient
	private boolean																						   cipher;

	// REQUIRE
	@Transient
	private boolean																						   require;
	
	// PROPERTY_DESC
	@Transient
	private String																						   propertyDesc;

	/**
	 * @return the pk
	 */
	public ConnectorPropertyPK getPk() {
		return pk;
	}

	/**
	 * @param pk
	 *            the pk to set
	 */
	public void setPk(ConnectorPropertyPK pk) {
		this.pk = pk;
	}

	/**
	 * @return the PROPERTY_VALUE
	 */
	public String getPropertyValue() {
		return propertyValue;
	}

	/**
	 * @param propertyValue
	 *            the PROPERTY_VALUE to set
	 */
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	/**
	 * @return the connector
	 */
	public Connector getConnector() {
		return connector;
	}

	/**
	 * @param connector
	 *            the connector to set
	 */
	public void setConnector(Connector connector) {
		this.connector = connector;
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
	 * @return the propertyDesc
	 */
	public String getPropertyDesc() {
		return propertyDesc;
	}

	/**
	 * @param propertyDesc
	 *            the propertyDesc to set
	 */
	public void setPropertyDesc(String propertyDesc) {
		this.propertyDesc = propertyDesc;
	}

	/**
	 * Orders by primary key, which covers both the connector id and the property key. Sorting a
	 * list that contains a property with a null pk throws NullPointerException.
	 */
	@Override
	public int compareTo(ConnectorProperty o) {
		return pk.compareTo(o.pk);
	}
}
