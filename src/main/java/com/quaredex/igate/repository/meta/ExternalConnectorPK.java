/*
 * Composite key value object that pairs an external line id with a connector id, mapped to the
 * EXTERNAL_LINE_ID and CONNECTOR_ID columns. Equality and hashing use both fields with
 * null-tolerant checks, so two keys holding the same pair are interchangeable as identifiers or
 * map keys. compareTo orders by line id first and then by connector id.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;

public class ExternalConnectorPK implements Serializable, Comparable<ExternalConnectorPK> {
	private static final long serialVersionUID = 7971316078137043283L;

	@Column(name = "EXTERNAL_LINE_ID")
	private String externalLineId;
	
	@Column(name = "CONNECTOR_ID")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String connectorId;
	
	/**
	 * The no-argument constructor leaves both ids null until the setters run.
	 */
	public ExternalConnectorPK() {
		
	}
	
	public ExternalConnectorPK(String externalLineId, String connectorId) {
		this.externalLineId = externalLineId;
		this.connectorId = connectorId;
	}

	public String getExternalLineId() {
		return externalLineId;
	}

	public void setExternalLineId(String externalLineId) {
		this.externalLineId = externalLineId;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	@Override
    public int hashCode() {
	    // Folds connectorId and then externalLineId with the usual 31 multiplier; with both fields
	    // null the result is 31 * (31 * 1 + 0) + 0 = 961.
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((connectorId == null) ? 0 : connectorId.hashCode());
	    result = prime * result + ((externalLineId == null) ? 0 : externalLineId.hashCode());
	    return result;
    }

	@Override
    public boolean equals(Object obj) {
	    if (this == obj)
		    return true;
	    if (obj == null)
		    return false;
	    // Uses an exact class match rather than instanceof, so a subclass instance never equals a
	    // base instance.
	    if (getClass() != obj.getClass())
		    return false;
	    ExternalConnectorPK other = (ExternalConnectorPK) obj;
	    if (connectorId == null) {
		    if (other.connectorId != null)
			    return false;
	    } else if (!connectorId.equals(other.connectorId))
		    return false;
	    if (externalLineId == null) {
		    if (other.externalLineId != null)
			    return false;
	    } else if (!externalLineId.equals(other.externalLineId))
		    return false;
	    return true;
    }
	
	@Override
	public String toString() {
		return "ExternalConnectorPK [externalLineId=" + externalLineId + ", connectorId=" + connectorId + "]";
	}

	@Override
    public int compareTo(ExternalConnectorPK o) {
		// Example: ("L1","C2") against ("L1","C9") ties on line id, so the connector comparison
		// decides and returns a negative value.
		int ret = externalLineId.compareTo(o.externalLineId);
		return 0 == ret ? connectorId.compareTo(o.connectorId) : ret;
    }
}
