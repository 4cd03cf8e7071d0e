/*
 * Maps one IGT_CONNECTOR_DEPLOY row, whose embedded key pairs a connector id with an instance id,
 * as a child of Connector. Its rows drive the EXISTS test in Connector's deployed-adapter query
 * and can be removed per instance with the named bulk delete.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "IGT_CONNECTOR_DEPLOY")
@org.hibernate.annotations.Proxy(lazy = false)
@NamedQuery(name = ConnectorDeploy.DELETE_INSTANCE,
			query = "DELETE FROM ConnectorDeploy WHERE pk.instanceId=:instanceId")
public class ConnectorDeploy implements Serializable, Comparable<ConnectorDeploy> {

	private static final long serialVersionUID = -6791698565892848625L;

	/**
	 * Names the bulk delete that removes every deploy row for the bound :instanceId. As a JPQL
	 * bulk statement it skips cascades and does not update connectorDeploy maps already loaded in
	 * the session.
	 */
	public static final String DELETE_INSTANCE	 = "connectorDeploy.delete.instance";

	// PK
	@EmbeddedId
	private ConnectorDeployPK pk;

	// PARENT
	@ManyToOne
	@JoinColumn(name = "CONNECTOR_ID", nullable = false, insertable = false, updatable = false)
	private Connector connector;

	/**
	 * @return the pk
	 */
	public ConnectorDeployPK getPk() {
		return pk;
	}

	/**
	 * @param pk
	 *            the pk to set
	 */
	public void setPk(ConnectorDeployPK pk) {
		this.pk = pk;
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

	@Override
	public int compareTo(ConnectorDeploy o) {
		return pk.compareTo(o.pk);
	}
}
