/*
 * Composite key embedded in the connector-deploy entity, one row per connector and each instance
 * it is deployed to. Equality, hashing and ordering use connector id and then instance id.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_CONNECTOR_DEPLOY: CONNECTOR_ID, INSTANCE_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class ConnectorDeployPK implements Serializable, Comparable<ConnectorDeployPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Instance id only breaks ties, so ("C1","I3") precedes ("C2","I1"), and String order puts
	 * "I10" before "I2". Null ids throw NullPointerException.
	 */
	private static final Comparator<ConnectorDeployPK> ORDER = Comparator.comparing(ConnectorDeployPK::getConnectorId).thenComparing(ConnectorDeployPK::getInstanceId);

	@Column(name = "CONNECTOR_ID")
	private String connectorId;
	@Column(name = "INSTANCE_ID")
	private String instanceId;

	/**
	 * Used by JPA on load; the ids stay null until set.
	 */
	public ConnectorDeployPK() {
	}

	public ConnectorDeployPK(String connectorId, String instanceId) {
		this.connectorId = connectorId;
		this.instanceId = instanceId;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals and compareTo, so a HashSet and a TreeSet of non-null
		// keys agree on duplicates.
		return Objects.hash(connectorId, instanceId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ConnectorDeployPK other = (ConnectorDeployPK) obj;
		return Objects.equals(connectorId, other.connectorId) && Objects.equals(instanceId, other.instanceId);
	}

	@Override
	public int compareTo(ConnectorDeployPK o) {
		return ORDER.compare(this, o);
	}
}
