/*
 * Persistent description of an external line, stored in IGT_EXTERNAL_LINE and keyed by
 * externalLineId. It carries the names of the internal and external network and process managers,
 * a display order and a description. Its connectors load eagerly with the line and stay in key
 * order. Cascading and orphan removal tie their lifecycle to the line. Apart from the mapping
 * annotations, the class has only getters and setters.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Name;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * Proxy lazy=false makes Hibernate return real instances rather than lazy proxies when this entity
 * is loaded or referenced.
 */
@Entity
@Table(name = "IGT_EXTERNAL_LINE")
@Proxy(lazy = false)
public class ExternalLine implements Serializable {
	private static final long serialVersionUID = 6430923430728836760L;

	/**
	 * The key is a single string column with no generator declared, so it must be assigned before
	 * the entity is persisted.
	 */
	@Id
	@Column(name = "EXTERNAL_LINE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String externalLineId;
	
	@Column(name = "EXTERNAL_LINE_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I')
	@Name
	private String externalLineName;

	@Column(name = "INTERNAL_NETWORK_MANAGER")
	private String internalNetworkManager;

	@Column(name = "INTERNAL_PROCESS_MANAGER")
	private String internalProcessManager;
	
	@Column(name = "EXTERNAL_NETWORK_MANAGER")
	private String externalNetworkManager;

	@Column(name = "EXTERNAL_PROCESS_MANAGER")
	private String externalProcessManager;
	
	/**
	 * This is a primitive int, so a line that is never given an order reads and stores as 0.
	 */
	@Column(name = "DISPLAY_ORDER")
	private int displayOrder;

	@Column(name = "EXTERNAL_LINE_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String externalLineDesc;
	
	/**
	 * mappedBy puts the foreign key on the connector's externalLine property, so that side owns
	 * the link. CascadeType.ALL with orphanRemoval deletes a connector's row once the connector is
	 * removed from this list and the change is flushed. FetchMode.SELECT loads the list with a
	 * separate query, and OrderBy keeps it sorted by the connector key's line id, then its
	 * connector id.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true, mappedBy = "externalLine")
	@Fetch(FetchMode.SELECT)
	@OrderBy("pk.externalLineId, pk.connectorId")
	@FieldRestriction(childClass = ExternalConnector.class)
	private List<ExternalConnector> externalConnectors;

	public String getExternalLineId() {
		return externalLineId;
	}

	public void setExternalLineId(String externalLineId) {
		this.externalLineId = externalLineId;
	}

	public String getExternalLineName() {
		return externalLineName;
	}

	public void setExternalLineName(String externalLineName) {
		this.externalLineName = externalLineName;
	}
	
	public String getInternalNetworkManager() {
		return internalNetworkManager;
	}

	public void setInternalNetworkManager(String internalNetworkManager) {
		this.internalNetworkManager = internalNetworkManager;
	}

	public String getInternalProcessManager() {
		return internalProcessManager;
	}

	public void setInternalProcessManager(String internalProcessManager) {
		this.internalProcessManager = internalProcessManager;
	}

	public String getExternalNetworkManager() {
		return externalNetworkManager;
	}

	public void setExternalNetworkManager(String externalNetworkManager) {
		this.externalNetworkManager = externalNetworkManager;
	}

	public String getExternalProcessManager() {
		return externalProcessManager;
	}

	public void setExternalProcessManager(String externalProcessManager) {
		this.externalProcessManager = externalProcessManager;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public String getExternalLineDesc() {
		return externalLineDesc;
	}

	public void setExternalLineDesc(String externalLineDesc) {
		this.externalLineDesc = externalLineDesc;
	}

	public List<ExternalConnector> getExternalConnectors() {
    	return externalConnectors;
    }

	/**
	 * Only the connector side writes the foreign key, so connectors placed in this list also need
	 * their externalLine set to this line to be linked when saved.
	 */
	public void setExternalConnectors(List<ExternalConnector> externalConnectors) {
    	this.externalConnectors = externalConnectors;
    }
}
