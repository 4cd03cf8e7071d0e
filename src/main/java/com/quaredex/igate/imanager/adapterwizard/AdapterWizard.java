/*
 * Serializable form that collects the choices for building an adapter: type, message type, request
 * direction, identity, charset, handler, request and response structures, transactions, adapter
 * properties, a first and a second connector and instance deployments. Constants give the code
 * values for type, direction and transaction. The adapter, both connectors and both policies are
 * protected and have no accessors here, so only subclasses or classes in this package can reach
 * them. Every accessor stores or returns the reference as given, without copying lists.
 */
package com.quaredex.igate.imanager.adapterwizard;

import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterProperty;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ConnectorProperty;
import com.quaredex.igate.repository.meta.InterfacePolicy;
import com.quaredex.igate.repository.meta.ServicePolicy;

import java.io.Serializable;
import java.util.List;

public class AdapterWizard implements Serializable {

	/**
	 * Fixed serial version, so serialized forms stay readable only while this value and the field
	 * layout stay compatible.
	 */
	private static final long serialVersionUID = 3958227901275247260L;

	/**
	 * Adapter type values; the dotted ones join Online or File with External.
	 */
	public static final String ADAPTERWIZARD_TYPE_ONLINE = "Online";
	public static final String ADAPTERWIZARD_TYPE_FILE = "File";
	public static final String ADAPTERWIZARD_TYPE_DB = "DB";
	public static final String ADAPTERWIZARD_TYPE_ONLINE_EXTERNAL = "Online.External";
	public static final String ADAPTERWIZARD_TYPE_FILE_EXTERNAL = "File.External";
	public static final String ADAPTERWIZARD_TYPE_EXTERNAL = "External";

	/**
	 * Single-letter codes for request direction: both ways, send only or receive only.
	 */
	public static final String ADAPTERWIZARD_REQUEST_BOTH_SEND_RECV = "B";
	public static final String ADAPTERWIZARD_REQUEST_SEND = "S";
	public static final String ADAPTERWIZARD_REQUEST_RECV = "R";

	/**
	 * Two-letter transaction codes; the first four are named for online exchanges and the last
	 * three for file transfers.
	 */
	public static final String ADAPTERWIZARD_TRAN_SYNC = "SY";
	public static final String ADAPTERWIZARD_TRAN_SYNC_BID = "SB";
	public static final String ADAPTERWIZARD_TRAN_ASYNC = "AS";
	public static final String ADAPTERWIZARD_TRAN_NOREPLY = "NR";	
	public static final String ADAPTERWIZARD_TRAN_FILE_SEND = "SD";
	public static final String ADAPTERWIZARD_TRAN_FILE_RECV = "RV";
	public static final String ADAPTERWIZARD_TRAN_FILE_SELECTED_RECV = "SR";
	
	private String adapterType;
	private String messageType;
	private String requestDirection;
	private String adapterId;
	private String adapterName;
	private String adapterCharset;
	private String telegramHandler;

	private String requestStructure;
	private String responseStructure;
	private List<String> transactions;
	private List<AdapterProperty> adapterProperties;

	private String connectorType;
	private String connectorId;
	private String connectorName;
	private List<ConnectorProperty> connectorProperties;

	/**
	 * The second connector keeps only type, id and name, without a property list of its own.
	 */
	private String connector2ndType;
	private String connector2ndId;
	private String connector2ndName;

	private List<String> instanceDeploies;

	/**
	 * Built entities shared with subclasses; the getters and setters below never touch them.
	 */
	protected Adapter adapter;
	protected Connector connector1;
	protected Connector connector2;
	protected InterfacePolicy interfacePolicy;	
	protected ServicePolicy servicePolicy;


	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}	

	public String getRequestDirection() {
		return requestDirection;
	}

	public void setRequestDirection(String requestDirection) {
		this.requestDirection = requestDirection;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	public String getAdapterCharset() {
		return adapterCharset;
	}

	public void setAdapterCharset(String adapterCharset) {
		this.adapterCharset = adapterCharset;
	}	

	public String getTelegramHandler() {
		return telegramHandler;
	}

	public void setTelegramHandler(String telegramHandler) {
		this.telegramHandler = telegramHandler;
	}	

	public String getRequestStructure() {
		return requestStructure;
	}

	public void setRequestStructure(String requestStructure) {
		this.requestStructure = requestStructure;
	}

	public String getResponseStructure() {
		return responseStructure;
	}

	public void setResponseStructure(String responseStructure) {
		this.responseStructure = responseStructure;
	}

	public List<String> getTransactions() {
		return transactions;
	}

	/**
	 * The list is kept by reference, so later changes by the caller show through this form.
	 */
	public void setTransactions(List<String> transactions) {
		this.transactions = transactions;
	}

	public String getConnectorType() {
		return connectorType;
	}

	public List<AdapterProperty> getAdapterProperties() {
		return adapterProperties;
	}

	public void setAdapterProperties(List<AdapterProperty> adapterProperties) {
		this.adapterProperties = adapterProperties;
	}	

	public void setConnectorType(String connectorType) {
		this.connectorType = connectorType;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getConnectorName() {
		return connectorName;
	}

	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}

	public List<ConnectorProperty> getConnectorProperties() {
		return connectorProperties;
	}

	public void setConnectorProperties(List<ConnectorProperty> connectorProperties) {
		this.connectorProperties = connectorProperties;
	}

	public String getConnector2ndType() {
		return connector2ndType;
	}

	public void setConnector2ndType(String connector2ndType) {
		this.connector2ndType = connector2ndType;
	}

	public String getConnector2ndId() {
		return connector2ndId;
	}

	public void setConnector2ndId(String connector2ndId) {
		this.connector2ndId = connector2ndId;
	}

	public String getConnector2ndName() {
		return connector2ndName;
	}

	public void setConnector2ndName(String connector2ndName) {
		this.connector2ndName = connector2ndName;
	}

	public List<String> getInstanceDeploies() {
		return instanceDeploies;
	}

	public void setInstanceDeploies(List<String> instanceDeploies) {
		this.instanceDeploies = instanceDeploies;
	}

}
