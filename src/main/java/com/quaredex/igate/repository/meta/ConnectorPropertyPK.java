/*
 * Composite key embedded in the connector-property entity, one row per property key of a
 * connector. Equality, hashing and ordering use connector id and then property key, so sorted keys
 * list each connector's properties together.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_CONNECTOR_PROPERTY: CONNECTOR_ID, PROPERTY_KEY. Ordered by the same columns in turn.
 */
@Embeddable
public class ConnectorPropertyPK implements Serializable, Comparable<ConnectorPropertyPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Property keys compare case-sensitively, so under one connector uppercase keys come before
	 * lowercase ones, for example "Timeout" before "host"; a null part throws
	 * NullPointerException.
	 */
	private static final Comparator<ConnectorPropertyPK> ORDER = Comparator.comparing(ConnectorPropertyPK::getConnectorId).thenComparing(ConnectorPropertyPK::getPropertyKey);

	@Column(name = "CONNECTOR_ID")
	private String connectorId;
	@Column(name = "PROPERTY_KEY")
	private String propertyKey;

	/**
	 * Used by JPA on load; both parts stay null until set, so such a key must be filled before it
	 * is compared.
	 */
	public ConnectorPropertyPK() {
	}

	public ConnectorPropertyPK(String connectorId, String propertyKey) {
		this.connectorId = connectorId;
		this.propertyKey = propertyKey;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}

	@Override
	public int hashCode() {
		return Objects.hash(connectorId, propertyKey);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ConnectorPropertyPK other = (ConnectorPropertyPK) obj;
		return Objects.equals(connectorId, other.connectorId) && Objects.equals(propertyKey, other.propertyKey);
	}

	@Override
	public int compareTo(ConnectorPropertyPK o) {
		return ORDER.compare(this, o);
	}
}
