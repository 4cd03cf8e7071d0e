/*
 * Maps one row of IGT_ADAPTER and, through three eagerly loaded maps keyed by each child's
 * embedded pk, its operations, properties and queue deployments. The children own the ADAPTER_ID
 * join (mappedBy="adapter"), and cascade plus orphan removal save, update and delete their rows
 * together with this entity. The transient lists, connector names, instance id and status text
 * travel with the object but are never stored. The getProperty overloads build a key from this
 * adapter's id and the requested name, look it up in the property map, then parse the stored text
 * or fall back to the caller's default.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Name;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * 어댑터 Entity.
 *
 */
@Entity
@Table(name = "IGT_ADAPTER")
@Proxy(lazy = false)
public class Adapter implements Serializable, PropertiedMeta {
	private static final long serialVersionUID = 7295031634406898423L;
	
	/**
	 * Single-character queue mode codes; queueMode starts as QUEUE_NONE, a space rather than the
	 * char 0, so a freshly built adapter writes a space into QUEUE_MODE.
	 */
	public static final char QUEUE_NONE = ' ';
	public static final char QUEUE_MEMORY = 'M';
	public static final char QUEUE_FILE = 'F';
	public static final char QUEUE_SHARED_FILE = 'S';
	public static final char QUEUE_DB = 'D';
	public static final char QUEUE_JMS = 'J';
	
	public static char ENDIAN_BIG = 'B';
	public static char ENDIAN_LITTLE = 'L';
	
	/**
	 * Dotted event and converter names grouped by prefix; nothing in this class reads them itself.
	 */
	public static final String SESSION_CREATE = "session.create";
	public static final String SESSION_CLOSE = "session.close";
	
	public static final String REQUEST_BROADCAST = "request.broadcast";
	public static final String REQUEST_EXTRACT = "request.extract";
	public static final String REQUEST_READ = "request.read";
	public static final String REQUEST_WRITE = "request.write";
	public static final String RESPONSE_WRITE = "response.write";
	public static final String RESPONSE_READ = "response.read";
	
	public static final String TEST_READ = "test.read";
	public static final String TEST_WRITE = "test.write";
	
	public static final String QUEUE_EXPIRED = "queue.expired";
	
	public static final String PROCESS_OPEN = "process.open";
	public static final String PROCESS_PAUSE = "process.pause";
	public static final String PROCESS_RESUME = "process.resume";
	public static final String PROCESS_CLOSE = "process.close";
	
	public static final String PROT_CONVERTER_MESSAGE = "converter.message";
	public static final String PROT_CONVERTER_FILE = "converter.file";
	public static final String PROT_CONVERTER_FILE_PROTOCOL = "converter.fileProtocol";
	
	/**
	 * Primary key; every property lookup combines it with a property name, so it must be set
	 * before any getProperty call.
	 */
	@Id
	@Column(name = "ADAPTER_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String adapterId;
	
	@Column(name = "ADAPTER_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I')
	@Name
	private String adapterName;
	
	@Column(name = "ADAPTER_TYPE")
	@FieldRestriction(unformalize = 'B', where = 'E')
	private String adapterType;
	
	@Column(name = "CHARSET")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String charset;
	
	@Column(name = "ENDIAN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char endian = QUEUE_NONE;
	
	@Column(name = "QUEUE_MODE")
	@FieldRestriction(unformalize = 'E', nullable = false, where = 'E')
	private char queueMode = QUEUE_NONE;
	
	@Column(name = "QUEUE_LOG_LEVEL")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String queueLogLevel;
	
	@Column(name = "TELEGRAM_HANDLER")
	@FieldRestriction(unformalize = 'B')
	private String telegramHandler;
	
	@Column(name = "REQUEST_STRUCTURE")
	@FieldRestriction(unformalize = 'B')
	private String requestStructure;
	
	@Column(name = "RESPONSE_STRUCTURE")
	@FieldRestriction(unformalize = 'B')
	private String responseStructure;
	
	@Column(name = "ADAPTER_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String adapterDesc;
	
	// 이벤트
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, orphanRemoval=true, mappedBy="adapter")
	@MapKey(name="pk")
	@Fetch(FetchMode.SELECT)
	private Map<AdapterOperationPK, AdapterOperation> adapterOperation;
	
	// 프로퍼티
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, orphanRemoval=true, mappedBy="adapter")
	@MapKey(name="pk")
	@Fetch(FetchMode.SELECT)
	private Map<AdapterPropertyPK, AdapterProperty> adapterProperty;
	
	// 큐
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, orphanRemoval=true, mappedBy="adapter")
	@MapKey(name="pk")
	@Fetch(FetchMode.SELECT)
	private Map<AdapterQueueDeployPK, AdapterQueueDeploy> adapterQueueDeploy;
	
	// 이벤트
	@Transient
	@FieldRestriction(childClass = AdapterOperation.class)
	private List<AdapterOperation> adapterOperations;
	
	// 프로퍼티
	@Transient
	@FieldRestriction(childClass = AdapterProperty.class)
	private List<AdapterProperty> adapterProperties;
	
	// 큐
	@Transient
	private List<AdapterQueueDeploy> adapterQueueDeploies;
	
	// 연결 연동 채널
	@Transient
	private List<String> connectors;
	
	// 인스턴스 ID
	@Transient
	private String instanceId;
	
	// Adapter 상태정보
	@Transient
	private String statusInfo;
	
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

	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}
	
	public String getCharset() {
		return charset;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	public char getEndian() {
		return endian;
	}
	
	public void setEndian(char endian) {
		this.endian = endian;
	}

	public char getQueueMode() {
		return queueMode;
	}

	public void setQueueMode(char queueMode) {
		this.queueMode = queueMode;
	}

	public String getQueueLogLevel() {
		return queueLogLevel;
	}

	public void setQueueLogLevel(String queueLogLevel) {
		this.queueLogLevel = queueLogLevel;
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

	public String getAdapterDesc() {
		return adapterDesc;
	}

	public void setAdapterDesc(String adapterDesc) {
		this.adapterDesc = adapterDesc;
	}

	/**
	 * Returns the field itself, not a copy; on a loaded entity, removing an entry deletes that
	 * operation row at flush because of orphan removal, and a new entry is stored only if its pk
	 * and adapter match this adapter.
	 */
	public Map<AdapterOperationPK, AdapterOperation> getAdapterOperation() {
		return adapterOperation;
	}

	/**
	 * On a managed entity Hibernate tracks the collection instance it loaded; swapping in a new
	 * map while orphan removal is on makes the flush fail, so edit the returned map instead.
	 */
	public void setAdapterOperation(Map<AdapterOperationPK, AdapterOperation> adapterOperation) {
		this.adapterOperation = adapterOperation;
	}

	/**
	 * Source map for every getProperty overload; must be non-null for any lookup to run.
	 */
	public Map<AdapterPropertyPK, AdapterProperty> getAdapterProperty() {
		return adapterProperty;
	}

	public void setAdapterProperty(Map<AdapterPropertyPK, AdapterProperty> adapterProperty) {
		this.adapterProperty = adapterProperty;
	}

	public Map<AdapterQueueDeployPK, AdapterQueueDeploy> getAdapterQueueDeploy() {
		return adapterQueueDeploy;
	}

	public void setAdapterQueueDeploy(Map<AdapterQueueDeployPK, AdapterQueueDeploy> adapterQueue) {
		this.adapterQueueDeploy = adapterQueue;
	}

	/**
	 * Transient list form of the operations; not persisted, and nothing in this class keeps it in
	 * step with the mapped map.
	 */
	public List<AdapterOperation> getAdapterOperations() {
		return adapterOperations;
	}

	public void setAdapterOperations(List<AdapterOperation> operations) {
		this.adapterOperations = operations;
	}

	public List<AdapterProperty> getAdapterProperties() {
		return adapterProperties;
	}

	public void setAdapterProperties(List<AdapterProperty> properties) {
		this.adapterProperties = properties;
	}

	public List<AdapterQueueDeploy> getAdapterQueueDeploies() {
		return adapterQueueDeploies;
	}

	public void setAdapterQueueDeploies(List<AdapterQueueDeploy> queueDeploies) {
		this.adapterQueueDeploies = queueDeploies;
	}

	/**
	 * Transient; filled and read by callers only, never written to the database.
	 */
	public List<String> getConnectors() {
		return connectors;
	}

	public void setConnectors(List<String> connectors) {
		this.connectors = connectors;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getStatusInfo() {
		return statusInfo;
	}

	public void setStatusInfo(String statusInfo) {
		this.statusInfo = statusInfo;
	}
	
	/**
	 * Returns the stored text unchanged, which may itself be null; defaultValue applies only when
	 * the map holds no entry for the key.
	 */
	@Override
	public String getProperty(String propertyKey, String defaultValue) {
		AdapterProperty value = getAdapterProperty(propertyKey);
		return null == value ? defaultValue : value.getPropertyValue();
	}
	
	/**
	 * Any parse failure falls back to defaultValue: "42" gives 42, while "4x", "1.5", a null value
	 * or "3000000000" (above 2147483647) all give the default.
	 */
	@Override
	public int getProperty(String propertyKey, int defaultValue) {
		AdapterProperty value = getAdapterProperty(propertyKey);
		try {
			return null == value ? defaultValue : Integer.parseInt(value.getPropertyValue());
		} catch(Throwable th) {
			return defaultValue;
		}
	}
	
	/**
	 * Same as the int form but with long range, so "3000000000" parses here to 3000000000 while
	 * the int form returns its default.
	 */
	@Override
	public long getProperty(String propertyKey, long defaultValue) {
		AdapterProperty value = getAdapterProperty(propertyKey);
		try {
			return null == value ? defaultValue : Long.parseLong(value.getPropertyValue());
		} catch(Throwable th) {
			return defaultValue;
		}
	}
	
	/**
	 * Unlike the numeric forms, a present value never falls back: Boolean.parseBoolean returns
	 * true only for "true" in any letter case and false for anything else, so "yes" or "1" gives
	 * false even when defaultValue is true.
	 */
	@Override
	public boolean getProperty(String propertyKey, boolean defaultValue) {
		AdapterProperty value = getAdapterProperty(propertyKey);
		try {
			return null == value ? defaultValue : Boolean.parseBoolean(value.getPropertyValue());
		} catch(Throwable th) {
			return defaultValue;
		}
	}
	
	/**
	 * Builds a fresh AdapterPropertyPK from getAdapterId() and the name, so an entry is found only
	 * if the map holds a key equal to it; a null map throws NullPointerException from every
	 * getProperty form, because this lookup runs before their try blocks.
	 */
	private AdapterProperty getAdapterProperty(String propertyKey) {
		return getAdapterProperty().get(new AdapterPropertyPK(getAdapterId(), propertyKey));
	}
}
