/*
 * Maps one IGT_CONNECTOR row as a JPA entity together with three eagerly loaded child collections
 * (properties, adapters, deployments). Each collection is held as a map keyed by the child's
 * embedded key, beside transient lists and runtime fields that are never persisted. The typed
 * getProperty overloads all go through one private lookup. That lookup builds a
 * ConnectorPropertyPK from this connector's id and the requested key and decrypts values flagged
 * as cipher. Each public overload then converts the string or falls back to its default. The named
 * query finds connectors that have a deployment row for a given instance and that use a given
 * adapter.
 */
package com.quaredex.igate.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.imanager.password.Password;
import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.MapKey;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

/**
 * Proxy(lazy = false) stops Hibernate from handing out lazy proxies for this class, so a Connector
 * is loaded as a real instance. The named query must be run with both :instanceId and :adapterId
 * bound. It matches a connector only when at least one ConnectorDeploy row pairs this connector's
 * id with that instance.
 */
@Entity
@Table(name = "IGT_CONNECTOR")
@org.hibernate.annotations.Proxy(lazy = false)
@NamedQuery(name = Connector.SELECT_DEPLOIED_ADAPTER,
			query = "FROM Connector c WHERE EXISTS (FROM ConnectorDeploy d WHERE "
					+ "d.pk.connectorId=c.connectorId AND "
					+ "d.pk.instanceId=:instanceId) AND " + "adapterId=:adapterId")
public class Connector implements Serializable, PropertiedMeta {

	private static final long serialVersionUID = 1195706124429558560L;

	/**
	 * Single-char direction codes; this class itself never compares requestDirection with them or
	 * rejects other chars.
	 */
	public static final char DIRECTION_INBOUND = 'I';
	public static final char DIRECTION_OUTBOUND = 'O';
	public static final char DIRECTION_BOTH_WAY = 'B';

	/**
	 * Name under which the query above is registered; pass it to createNamedQuery and bind both
	 * parameters.
	 */
	public static final String SELECT_DEPLOIED_ADAPTER = "connector.select.deployed.adapter";

	// CONNECTOR_ID
	@Id
	@Column(name = "CONNECTOR_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String connectorId;

	// CONNECTOR_NAME
	@Column(name = "CONNECTOR_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String connectorName;

	// CONNECTOR_TYPE
	@Column(name = "CONNECTOR_TYPE")
	@FieldRestriction(unformalize = 'B', where = 'E')
	private String connectorType;

	// CONNECTOR_LOG_LEVEL
	@Column(name = "CONNECTOR_LOG_LEVEL")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String connectorLogLevel;

	// CONNECTOR_START_YN
	@Column(name = "CONNECTOR_START_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char connectorStartYn	= ' ';

	// REQUEST_DIRECTION
	@Column(name = "REQUEST_DIRECTION")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char requestDirection	= ' ';

	// ADAPTER_ID
	@Column(name = "ADAPTER_ID")
	@FieldRestriction(unformalize = 'B')
	private String adapterId;

	@Column(name = "THREAD_POOL_ID")
	@FieldRestriction(unformalize = 'B')
	private String threadPoolId;

	// CONNECTOR_DESC
	@Column(name = "CONNECTOR_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String connectorDesc;

	// CHILD
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "connector",
			orphanRemoval = true)
	@MapKey(name = "pk")
	@org.hibernate.annotations.Fetch(org.hibernate.annotations.FetchMode.SELECT)
	private Map<ConnectorPropertyPK, ConnectorProperty> connectorProperty;

	// CHILD TRANSIENT
	@Transient
	@FieldRestriction(childClass = ConnectorProperty.class)
	private List<ConnectorProperty> connectorProperties;

	// CHILD
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "connector",
			orphanRemoval = true)
	@MapKey(name = "pk")
	@org.hibernate.annotations.Fetch(org.hibernate.annotations.FetchMode.SELECT)
	private Map<ConnectorAdapterPK, ConnectorAdapter> connectorAdapter;

	// CHILD TRANSIENT
	@Transient
	private List<ConnectorAdapter> connectorAdapters;

	// CHILD
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "connector",
			orphanRemoval = true)
	@MapKey(name = "pk")
	@org.hibernate.annotations.Fetch(org.hibernate.annotations.FetchMode.SELECT)
	private Map<ConnectorDeployPK, ConnectorDeploy> connectorDeploy;

	// CHILD TRANSIENT
	@Transient
	private List<ConnectorDeploy> connectorDeploies;

	/**
	 * Not persisted; unlike the socket fields below it carries no JsonIgnore, so Jackson still
	 * includes it in JSON output.
	 */
	@Transient
	private String					instanceId;

	@Transient
	private String					statusInfo;

	/**
	 * Transient and JsonIgnore: kept only in memory, neither stored in IGT_CONNECTOR nor written
	 * out by Jackson.
	 */
	@Transient
	@JsonIgnore
	private String socketAddress;

	/**
	 * Stays 0 until set; like socketAddress it is neither persisted nor serialized to JSON.
	 */
	@Transient
	@JsonIgnore
	private int socketPort;

	/**
	 * @return the CONNECTOR_ID
	 */
	public String getConnectorId() {
		return connectorId;
	}

	/**
	 * @param connectorId
	 *            the CONNECTOR_ID to set
	 */
	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	/**
	 * @return the CONNECTOR_NAME
	 */
	public String getConnectorName() {
		return connectorName;
	}

	/**
	 * @param connectorName
	 *            the CONNECTOR_NAME to set
	 */
	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}

	/**
	 * @return the CONNECTOR_TYPE
	 */
	public String getConnectorType() {
		return connectorType;
	}

	/**
	 * @param connectorType
	 *            the CONNECTOR_TYPE to set
	 */
	public void setConnectorType(String connectorType) {
		this.connectorType = connectorType;
	}

	/**
	 * @return the CONNECTOR_LOG_LEVEL
	 */
	public String getConnectorLogLevel() {
		return connectorLogLevel;
	}

	/**
	 * @param connectorLogLevel
	 *            the CONNECTOR_LOG_LEVEL to set
	 */
	public void setConnectorLogLevel(String connectorLogLevel) {
		this.connectorLogLevel = connectorLogLevel;
	}

	/**
	 * @return the CONNECTOR_START_YN
	 */
	public char getConnectorStartYn() {
		// Holds the blank char ' ' until set, because a primitive char cannot be null.
		return connectorStartYn;
	}

	/**
	 * @param connectorStartYn
	 *            the CONNECTOR_START_YN to set
	 */
	public void setConnectorStartYn(char connectorStartYn) {
		this.connectorStartYn = connectorStartYn;
	}

	/**
	 * @return the REQUEST_DIRECTION
	 */
	public char getRequestDirection() {
		// Defaults to ' ', which matches none of the three direction constants.
		return requestDirection;
	}

	/**
	 * @param requestDirection
	 *            the REQUEST_DIRECTION to set
	 */
	public void setRequestDirection(char requestDirection) {
		this.requestDirection = requestDirection;
	}

	/**
	 * @return the ADAPTER_ID
	 */
	public String getAdapterId() {
		return adapterId;
	}

	/**
	 * @param adapterId
	 *            the ADAPTER_ID to set
	 */
	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	/**
	 * @return the THREAD_POOL_ID
	 */
	public String getThreadPoolId() {
		return threadPoolId;
	}

	/**
	 * @param threadPoolId
	 *            the THREAD_POOL_ID to set
	 */
	public void setThreadPoolId(String threadPoolId) {
		this.threadPoolId = threadPoolId;
	}

	/**
	 * @return the CONNECTOR_DESC
	 */
	public String getConnectorDesc() {
		return connectorDesc;
	}

	/**
	 * @param connectorDesc
	 *            the CONNECTOR_DESC to set
	 */
	public void setConnectorDesc(String connectorDesc) {
		this.connectorDesc = connectorDesc;
	}

	/**
	 * @return the connectorProperty
	 */
	public Map<ConnectorPropertyPK, ConnectorProperty> getConnectorProperty() {
		// Returns the live entity map, not a copy, and the private lookup below reads this same
		// map. Because the mapping uses orphanRemoval, an entry removed from it is deleted from
		// IGT_CONNECTOR_PROPERTY when the persistence context flushes.
		return connectorProperty;
	}

	/**
	 * @param connectorProperty
	 *            the connectorProperty to set
	 */
	public void setConnectorProperty(Map<ConnectorPropertyPK, ConnectorProperty> connectorProperty) {
		this.connectorProperty = connectorProperty;
	}

	/**
	 * @return the connectorAdapter
	 */
	public Map<ConnectorAdapterPK, ConnectorAdapter> getConnectorAdapter() {
		// Keyed by each ConnectorAdapter's pk; with cascade ALL, saving or deleting this connector
		// does the same to every adapter row in the map.
		return connectorAdapter;
	}

	/**
	 * @param connectorAdapter
	 *            the connectorAdapter to set
	 */
	public void setConnectorAdapter(Map<ConnectorAdapterPK, ConnectorAdapter> connectorAdapter) {
		this.connectorAdapter = connectorAdapter;
	}

	/**
	 * @return the connectorDeploy
	 */
	public Map<ConnectorDeployPK, ConnectorDeploy> getConnectorDeploy() {
		// These are the IGT_CONNECTOR_DEPLOY rows that the named query's EXISTS clause tests
		// through pk.connectorId and pk.instanceId.
		return connectorDeploy;
	}

	/**
	 * @param connectorDeploy
	 *            the connectorDeploy to set
	 */
	public void setConnectorDeploy(Map<ConnectorDeployPK, ConnectorDeploy> connectorDeploy) {
		this.connectorDeploy = connectorDeploy;
	}

	/**
	 * @return the connectorProperties
	 */
	public List<ConnectorProperty> getConnectorProperties() {
		// Transient companion to the connectorProperty map; this class never copies entries
		// between the two, and getProperty reads only the map.
		return connectorProperties;
	}

	/**
	 * @param connectorProperties
	 *            the connectorProperties to set
	 */
	public void setConnectorProperties(List<ConnectorProperty> connectorProperties) {
		this.connectorProperties = connectorProperties;
	}

	/**
	 * @return the connectorAdapters
	 */
	public List<ConnectorAdapter> getConnectorAdapters() {
		return connectorAdapters;
	}

	/**
	 * @param connectorAdapters
	 *            the connectorAdapters to set
	 */
	public void setConnectorAdapters(List<ConnectorAdapter> connectorAdapters) {
		this.connectorAdapters = connectorAdapters;
	}

	/**
	 * @return the connectorDeploies
	 */
	public List<ConnectorDeploy> getConnectorDeploies() {
		return connectorDeploies;
	}

	/**
	 * @param connectorDeploies
	 *            the connectorDeploies to set
	 */
	public void setConnectorDeploies(List<ConnectorDeploy> connectorDeploies) {
		this.connectorDeploies = connectorDeploies;
	}

	/**
	 * @return the instanceId
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * @param instanceId
	 *            the instanceId to set
	 */
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * @return the statusInfo
	 */
	public String getStatusInfo() {
		return statusInfo;
	}

	/**
	 * @param statusInfo
	 *            the statusInfo to set
	 */
	public void setStatusInfo(String statusInfo) {
		this.statusInfo = statusInfo;
	}

	/**
	 * @return the socketAddress
	 */
	public String getSocketAddress() {
		return socketAddress;
	}

	/**
	 * @param socketAddress
	 *            the socketAddress to set
	 */
	public void setSocketAddress(String socketAddress) {
		this.socketAddress = socketAddress;
	}

	/**
	 * @return the socketPort
	 */
	public int getSocketPort() {
		return socketPort;
	}

	/**
	 * @param socketPort
	 *            the socketPort to set
	 */
	public void setSocketPort(int socketPort) {
		this.socketPort = socketPort;
	}

	/**
	 * Returns the stored string (decrypted if flagged cipher), or defaultValue when no entry
	 * exists for the key. An entry whose value is null returns null, not the default.
	 */
	@Override
	public String getProperty(String propertyKey, String defaultValue) {
		ConnectorProperty value = getProperty(propertyKey);
		return null == value ? defaultValue : value.getPropertyValue();
	}

	/**
	 * Any parse failure falls back to the default. For example, stored "30" gives 30, but "30s" or
	 * a number beyond int range makes Integer.parseInt throw, and the catch returns defaultValue.
	 */
	@Override
	public int getProperty(String propertyKey, int defaultValue) {
		ConnectorProperty value = getProperty(propertyKey);

		try {
			return null == value ? defaultValue : Integer.parseInt(value.getPropertyValue());
		} catch (Throwable th) {
			return defaultValue;
		}
	}

	/**
	 * Same rule with Long.parseLong, so "5000000000" parses here, while the int overload would
	 * fall back to its default.
	 */
	@Override
	public long getProperty(String propertyKey, long defaultValue) {
		ConnectorProperty value = getProperty(propertyKey);

		try {
			return null == value ? defaultValue : Long.parseLong(value.getPropertyValue());
		} catch (Throwable th) {
			return defaultValue;
		}
	}

	/**
	 * Boolean.parseBoolean never throws. A present value yields true only for "true" in any letter
	 * case, so "yes" or "1" gives false rather than defaultValue. The default applies only when
	 * the key is absent.
	 */
	@Override
	public boolean getProperty(String propertyKey, boolean defaultValue) {
		ConnectorProperty value = getProperty(propertyKey);

		try {
			return null == value ? defaultValue : Boolean.parseBoolean(value.getPropertyValue());
		} catch (Throwable th) {
			return defaultValue;
		}
	}

	/**
	 * The lookup key is built from connectorId and propertyKey, so connectorId must be set and the
	 * map loaded; with a null map the get call throws NullPointerException.
	 */
	private ConnectorProperty getProperty(String propertyKey) {
		ConnectorProperty value = connectorProperty.get(new ConnectorPropertyPK(connectorId,
				propertyKey));

		// Decryption happens only when the entry is flagged cipher and its value is not blank; a
		// blank or whitespace-only cipher value comes back as the stored entity unchanged. Because
		// cipher is a transient field, the flag is true only if code has set it on the loaded
		// instance.
		if (null != value && value.isCipher() && !StringUtils.isBlank(value.getPropertyValue())) {
			// The decrypted text goes into a new, unmanaged ConnectorProperty, so the managed
			// entity keeps its stored value and nothing is written back on flush. The copy has no
			// pk, connector or flags; callers get only its value.
			ConnectorProperty decrypted = new ConnectorProperty();
			decrypted.setPropertyValue(Password.decrypt(value.getPropertyValue()));
			return decrypted;
		}

		// Null when the key is absent; otherwise the managed entity itself.
		return value;
	}
}
