/*
 * Composite key embedded in the connector-adapter entity, pairing one connector with one adapter
 * so the same pair cannot appear twice. Equality, hashing and ordering use connector id and then
 * adapter id.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_CONNECTOR_ADAPTER: CONNECTOR_ID, ADAPTER_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class ConnectorAdapterPK implements Serializable, Comparable<ConnectorAdapterPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Sorting by connector first keeps each connector's adapters together, so ("C1","A9") comes
	 * before ("C2","A1"); null ids throw NullPointerException.
	 */
	private static final Comparator<ConnectorAdapterPK> ORDER = Comparator.comparing(ConnectorAdapterPK::getConnectorId).thenComparing(ConnectorAdapterPK::getAdapterId);

	@Column(name = "CONNECTOR_ID")
	private String connectorId;
	@Column(name = "ADAPTER_ID")
	private String adapterId;

	public ConnectorAdapterPK() {
	}

	public ConnectorAdapterPK(String connectorId, String adapterId) {
		this.connectorId = connectorId;
		this.adapterId = adapterId;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(connectorId, adapterId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match; with Objects.equals below, two keys whose ids are both
		// null are equal, though compareTo would throw on them.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ConnectorAdapterPK other = (ConnectorAdapterPK) obj;
		return Objects.equals(connectorId, other.connectorId) && Objects.equals(adapterId, other.adapterId);
	}

	@Override
	public int compareTo(ConnectorAdapterPK o) {
		return ORDER.compare(this, o);
	}
}
