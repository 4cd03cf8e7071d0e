/*
 * JPA entity for the IGT_SERVICE table that holds one service's metadata: ids of its adapter,
 * operation, request and response records, privilege, group and type, plus audit columns. Its
 * key/value properties are child ServiceProperty rows, loaded eagerly into a map keyed by each
 * row's composite key. The typed getProperty overloads look a key up in that map and fall back to
 * the caller's default when the row is absent or, for numbers, its value will not parse. The
 * transient fields carry related objects and lists that are not stored by this mapping; they
 * change only through their setters. Services sort by serviceId.
 */
package com.quaredex.igate.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Group;
import com.quaredex.imanager.repository.Name;
import com.quaredex.imanager.repository.PrivilegedMeta;

import java.io.Serializable;
import java.sql.Timestamp;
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
 * 서비스
 */
@Entity
@Table(name="IGT_SERVICE")
@Proxy(lazy=false)
public class Service implements Serializable, Comparable<Service>, PrivilegedMeta, PropertiedMeta {
	private static final long serialVersionUID = -8502851654259211199L;
	
	/**
	 * Constants for other code; none of them is read within this class.
	 */
	public static final String PROPT_SERVICE = "Property.Service";
	public static final String PROPT_CAT_TYPE = ".Type";
	public static final String PROPT_CAT_ADAPTER = ".Adapter";
	public static final String PROPT_CAT_GROUP = ".Group";
	public static final String PROPT_EMULATE_REPLY_ENABLE = "emulate.reply.enable";
	public static final String PROPT_EMULATE_REPLY_ID = "emulate.reply.id";
	public static final String PROPT_EMULATE_REPLY_ELAPSE = "emulate.reply.elapse";
	
	public static final String PROPT_SERVICE_TYPE = "List.Service.ServiceType";
	
	/**
	 * Primary key. It is also the first half of every key that getProperty builds, so changing it
	 * after the map is loaded makes each lookup miss and return the default.
	 */
	@Id
	@Column(name="SERVICE_ID")
	@FieldRestriction(unformalize='B',nullable=false,where='k')
	private String serviceId;
	
	@Column(name="SERVICE_NAME")
	@FieldRestriction(unformalize='B',where='I')
	@Name
	private String serviceName;
	
	@Column(name="PRIVILEGE_ID")
	@FieldRestriction(unformalize='B',nullable=false,where='I')
	private String privilegeId;
	
	/**
	 * Defaults to 'N' so a new instance never carries the blank char, because the column is
	 * restricted to non-null.
	 */
	@Column(name="PRIVATE_YN")
	@FieldRestriction(unformalize='B',nullable=false)
	private char privateYn = 'N';
	
	@Column(name="SERVICE_TYPE")
	@FieldRestriction(unformalize='B',nullable=false,where='E')
	private String serviceType;
	
	@Column(name="META_DOMAIN")
	@FieldRestriction(unformalize='B')
	private String metaDomain;
	
	@Column(name="SERVICE_ACTIVITY")
	@FieldRestriction(unformalize='B')
	private String serviceActivity;
	
	@Column(name="REQUEST_RECORD_ID")
	@FieldRestriction(unformalize='B')
	private String requestRecordId;
	
	@Column(name="RESPONSE_RECORD_ID")
	@FieldRestriction(unformalize='B')
	private String responseRecordId;
	
	@Column(name="ADAPTER_ID")
	@FieldRestriction(unformalize='B',nullable=false,where='I')
	private String adapterId;
	
	@Column(name="OPERATION_ID")
	@FieldRestriction(unformalize='B')
	private String operationId;
	
	@Column(name="SERVICE_GROUP")
	@FieldRestriction(unformalize='B',nullable=false,where='k')
	@Group
	private String serviceGroup;
	
	@Column(name="SERVICE_DESC")
	@FieldRestriction(unformalize='B',where='I')
	private String serviceDesc;
	
	@Column(name="UPDATE_VERSION")
	private int updateVersion;
	
	@Column(name="UPDATE_TIMESTAMP")
	private Timestamp updateTimestamp;
	
	@Column(name="UPDATE_USER_ID")
	private String updateUserId;
	
	@Column(name="LOCK_USER_ID")
	private String lockUserId;
	
	/**
	 * Children are loaded with the parent through a separate select, and every operation cascades
	 * to them. Because of orphanRemoval, removing an entry from this map deletes that
	 * ServiceProperty row on flush. The map key is each child's own pk, so an entry must be stored
	 * under the same pk that its value holds, or getProperty will not find it.
	 */
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, mappedBy="service", orphanRemoval=true)
	@MapKey(name="pk")
	@Fetch(FetchMode.SELECT)
	private Map<ServicePropertyPK, ServiceProperty> serviceProperty;
	
	@Transient
	private Record requestRecordObject;
	
	@Transient
	private Record responseRecordObject;
	
	@Transient
	private Operation operationObject;
	
	/**
	 * A list kept apart from the persisted map. Edits made here reach the database only if they
	 * are also made in serviceProperty.
	 */
	@Transient
	@FieldRestriction(childClass=ServiceProperty.class)
	private List<ServiceProperty> serviceProperties;
	
	@Transient
	@JsonIgnore
	private transient List<ServiceRecognize> serviceRecognizes;

	public Service() {
	}
	
	/**
	 * Sets only the id. The property map stays null until it is set or loaded, and getProperty
	 * needs that map.
	 */
	public Service(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getPrivilegeId() {
		return privilegeId;
	}
	
	public void setPrivilegeId(String privilegeId) {
		this.privilegeId = privilegeId;
	}
	
	public char getPrivateYn() {
		return privateYn;
	}

	public void setPrivateYn(char privateYn) {
		this.privateYn = privateYn;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getMetaDomain() {
		return metaDomain;
	}

	public void setMetaDomain(String metaDomain) {
		this.metaDomain = metaDomain;
	}

	public String getServiceActivity() {
		return serviceActivity;
	}

	public void setServiceActivity(String serviceActivity) {
		this.serviceActivity = serviceActivity;
	}

	public String getRequestRecordId() {
		return requestRecordId;
	}

	public void setRequestRecordId(String requestRecordId) {
		this.requestRecordId = requestRecordId;
	}

	public String getResponseRecordId() {
		return responseRecordId;
	}

	public void setResponseRecordId(String responseRecordId) {
		this.responseRecordId = responseRecordId;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getServiceGroup() {
		return serviceGroup;
	}

	public void setServiceGroup(String serviceGroup) {
		this.serviceGroup = serviceGroup;
	}

	public String getServiceDesc() {
		return serviceDesc;
	}

	public void setServiceDesc(String serviceDesc) {
		this.serviceDesc = serviceDesc;
	}

	public int getUpdateVersion() {
		return updateVersion;
	}

	public void setUpdateVersion(int updateVersion) {
		this.updateVersion = updateVersion;
	}

	public Timestamp getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(Timestamp updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public String getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}

	public String getLockUserId() {
		return lockUserId;
	}

	public void setLockUserId(String lockUserId) {
		this.lockUserId = lockUserId;
	}

	public Map<ServicePropertyPK, ServiceProperty> getServiceProperty() {
		return serviceProperty;
	}

	public void setServiceProperty(Map<ServicePropertyPK, ServiceProperty> serviceProperty) {
		this.serviceProperty = serviceProperty;
	}

	public Record getRequestRecordObject() {
		return requestRecordObject;
	}

	public void setRequestRecordObject(Record requestRecordObject) {
		this.requestRecordObject = requestRecordObject;
	}

	public Record getResponseRecordObject() {
		return responseRecordObject;
	}

	public void setResponseRecordObject(Record responseRecordObject) {
		this.responseRecordObject = responseRecordObject;
	}

	public Operation getOperationObject() {
		return operationObject;
	}

	public void setOperationObject(Operation operationObject) {
		this.operationObject = operationObject;
	}

	public List<ServiceProperty> getServiceProperties() {
		return serviceProperties;
	}

	public void setServiceProperties(List<ServiceProperty> serviceProperties) {
		this.serviceProperties = serviceProperties;
	}
	
	public List<ServiceRecognize> getServiceRecognizes() {
		return serviceRecognizes;
	}

	public void setServiceRecognizes(List<ServiceRecognize> serviceRecognizes) {
		this.serviceRecognizes = serviceRecognizes;
	}

	/**
	 * A stored property whose value is null returns null, not defaultValue; only a missing row
	 * yields the default.
	 */
	@Override
	public String getProperty(String propertyKey, String defaultValue) {
		ServiceProperty value = getServiceProperty(propertyKey);
		return null == value ? defaultValue : value.getPropertyValue();
	}
	
	@Override
	public int getProperty(String propertyKey, int defaultValue) {
		ServiceProperty value = getServiceProperty(propertyKey);
		// Parsing errors are swallowed, so "30" returns 30 while "abc", an empty string or a null
		// value returns defaultValue.
		try {
			return null == value ? defaultValue : Integer.parseInt(value.getPropertyValue());
		} catch (Throwable th) {}
		return defaultValue;
	}
	
	@Override
	public long getProperty(String propertyKey, long defaultValue) {
		ServiceProperty value = getServiceProperty(propertyKey);
		// Same fallback as the int overload. Values beyond int range, such as "5000000000", parse
		// here but fall back to the default there.
		try {
			return null == value ? defaultValue : Long.parseLong(value.getPropertyValue());
		} catch (Throwable th) {}
		return defaultValue;
	}
	
	@Override
	public boolean getProperty(String propertyKey, boolean defaultValue) {
		ServiceProperty value = getServiceProperty(propertyKey);
		// Boolean.parseBoolean never throws. Any text other than a case-insensitive "true", for
		// example "yes" or null, gives false, and the default is used only when the row is
		// missing.
		try {
			return null == value ? defaultValue : Boolean.parseBoolean(value.getPropertyValue());
		} catch (Throwable th) {}
		return defaultValue;
	}
	
	/**
	 * Builds the key from the current serviceId and the given property key. It requires
	 * serviceProperty to be non-null, or a NullPointerException follows.
	 */
	private ServiceProperty getServiceProperty(String propertyKey) {
		return getServiceProperty().get(new ServicePropertyPK(getServiceId(), propertyKey));
	}
	
	/**
	 * Ordering is by serviceId alone, so both services need a non-null id.
	 */
	@Override
	public int compareTo(Service service) {
		return serviceId.compareTo(service.serviceId);
	}
}
