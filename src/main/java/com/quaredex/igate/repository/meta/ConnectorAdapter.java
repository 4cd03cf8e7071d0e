/*
 * Maps one IGT_CONNECTOR_ADAPTER row as a child of Connector, identified by an embedded key,
 * linked back to its parent through CONNECTOR_ID and ordered by comparing keys.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "IGT_CONNECTOR_ADAPTER")
@org.hibernate.annotations.Proxy(lazy = false)
public class ConnectorAdapter implements Serializable, Comparable<ConnectorAdapter> {

	private static final long serialVersionUID	= -5642854491584549088L;

	// PK
	@EmbeddedId
	private ConnectorAdapterPK pk;

	// PARENT
	@ManyToOne
	@JoinColumn(name = "CONNECTOR_ID", nullable = false, insertable = false, updatable = false)
	private Connector connector;

	/**
	 * @return the pk
	 */
	public ConnectorAdapterPK getPk() {
		return pk;
	}

	/**
	 * @param pk
	 *            the pk to set
	 */
	public void setPk(ConnectorAdapterPK pk) {
		this.pk = pk;
	}

	/**
	 * @return the connector
	 */
	public Connector getConnector() {
		// The join column is neither insertable nor updatable, so setting connector never writes
		// CONNECTOR_ID to the row.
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
	public int compareTo(ConnectorAdapter o) {
		// Ordering is entirely that of ConnectorAdapterPK; this entity's pk must be set, since it
		// is dereferenced directly.
		return pk.compareTo(o.pk);
	}
}
