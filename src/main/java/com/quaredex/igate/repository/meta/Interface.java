package com.quaredex.igate.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Group;
import com.quaredex.imanager.repository.Name;
import com.quaredex.imanager.repository.PrivilegedMeta;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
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
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * iGate 인터페이스에 대한 메타
 */
@Entity
@Table(name = "IGT_INTERFACE")
@NamedQuery(name = Interface.UPDATE_USED_TIMESTAMP, query = "UPDATE Interface SET usedTimestamp=:usedTimestamp WHERE interfaceId=:interfaceId AND (usedTimestamp IS NULL OR usedTimestamp<:usedTimestamp)")
@NamedQuery(name = Interface.SELECT_ADAPTER, query = "SELECT interfaceId FROM Interface WHERE adapterId=:adapterId AND interfaceType=:interfaceType")
@Proxy(lazy = false)
public class Interface implements Serializable, PrivilegedMeta, PropertiedMeta {
	/** serialVersionUID */
	private static final long serialVersionUID = 5860464866059023798L;

	/** 사용 일자 갱신, 기존 값이 없거나 더 이전일 때만 갱신 */
	public static final String UPDATE_USED_TIMESTAMP = "interface.update.usedTimestamp";

	/** 어댑터와 인터페이스 형식으로 인터페이스 ID 목록 조회 */
	public static final String SELECT_ADAPTER = "interface.select.adapter";

	/** 구분 : 온라인 */
	public static final char SCHEDULE_ONLINE = 'O';

	/** 구분 : 배치 */
	public static final char SCHEDULE_BATCHED = 'B';

	/** 구분 : 지연 */
	public static final char SCHEDULE_DEFERRED = 'D';

	/** 구분 : 트리거 */
	public static final char SCHEDULE_TRIGGERED = 'T';

	/**
	 * The category suffixes below start with a dot so they append directly, e.g.
	 * "Property.Interface" plus ".Type" gives "Property.Interface.Type".
	 */
	public static final String PROPT_INTERFACE = "Property.Interface";
	public static final String PROPT_CAT_TYPE = ".Type";
	public static final String PROPT_CAT_ADAPTER = ".Adapter";
	public static final String PROPT_CAT_GROUP = ".Group";
	public static final String PROPT_INTERFACE_TYPE = "List.Interface.InterfaceType";

	/** 인터페이스 ID */
	@Id
	@Column(name = "INTERFACE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String interfaceId;

	/** 인터페이스 명 */
	@Column(name = "INTERFACE_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I')
	@Name
	private String interfaceName;

	/** 권한 ID */
	@Column(name = "PRIVILEGE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String privilegeId;

	/** 개인용 여부 */
	@Column(name = "PRIVATE_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char privateYn = 'N';

	/** 인터페이스 형식 */
	@Column(name = "INTERFACE_TYPE")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String interfaceType;

	/** 도메인 */
	@Column(name = "META_DOMAIN")
	@FieldRestriction(unformalize = 'B')
	private String metaDomain;

	/** 어댑터 ID */
	@Column(name = "ADAPTER_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String adapterId;

	/** 인터페이스 오퍼레이션 */
	@Column(name = "INTERFACE_OPERATION")
	@FieldRestriction(unformalize = 'B')
	private String interfaceOperation;

	/** 스케줄 구분 */
	@Column(name = "SCHEDULE_TYPE")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private char scheduleType = ' ';

	/** cron 표현식 */
	@Column(name = "CRON_EXPRESSION")
	@FieldRestriction(unformalize = 'B')
	private String cronExpression;

	/** 캘린더 ID */
	@Column(name = "CALENDAR_ID")
	@FieldRestriction(unformalize = 'B')
	private String calendarId;

	/** 비활성 여부 */
	@Column(name = "DISABLED_YN")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private char disabledYn = ' ';

	/** 요청 레코드 ID */
	@Column(name = "REQUEST_RECORD_ID")
	@FieldRestriction(unformalize = 'B')
	private String requestRecordId;

	/** 그룹 명 */
	@Column(name = "INTERFACE_GROUP")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	@Group
	private String interfaceGroup;

	/** 인터페이스 설명 */
	@Column(name = "INTERFACE_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String interfaceDesc;

	/** 사용 일자 */
	@Column(name = "USED_TIMESTAMP")
	private Timestamp usedTimestamp;

	/** 수정 버전 */
	@Column(name = "UPDATE_VERSION")
	private int updateVersion;

	/** 수정 일자 */
	@Column(name = "UPDATE_TIMESTAMP")
	private Timestamp updateTimestamp;

	/** 수정 사용자 ID */
	@Column(name = "UPDATE_USER_ID")
	private String updateUserId;

	/** 잠금 사용자 ID */
	@Column(name = "LOCK_USER_ID")
	private String lockUserId;

	/** 응답 레코드 리스트 */
	@OneToMany(mappedBy = "interfaceObject", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@OrderBy("pk.interfaceId, pk.recordId")
	private List<InterfaceResponse> interfaceResponses;

	/** 서비스 리스트 */
	@OneToMany(mappedBy = "interfaceObject", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@OrderBy("pk.interfaceId, serviceOrder")
	@FieldRestriction(childClass = InterfaceService.class)
	private List<InterfaceService> interfaceServices;

	/** 인터페이스 속성 매핑 */
	@OneToMany(mappedBy = "interfaceObject", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@MapKey(name = "pk")
	@Fetch(FetchMode.SELECT)
	private Map<InterfacePropertyPK, InterfaceProperty> interfaceProperty;

	/** 사용 여부 */
	@Transient
	private char usedYn = ' ';

	/** 요청 레코드 */
	@Transient
	private transient Record requestRecordObject;

	/** 응답 레코드 ID */
	@Transient
	private String responseRecordId;

	/** 응답 레코드 */
	@Transient
	private transient Record responseRecordObject;

	/** 인터페이스 속성 리스트 */
	@Transient
	@FieldRestriction(childClass = InterfaceProperty.class)
	private List<InterfaceProperty> interfaceProperties;

	/** 서비스 HashMap */
	@Transient
	@JsonIgnore
	private transient volatile Map<String, InterfaceService> interfaceServiceMap;

	/** 인식 리스트 */
	@Transient
	@JsonIgnore
	private transient List<InterfaceRecognize> interfaceRecognizes;

	/**
	 * 기본 생성자
	 */
	public Interface() {
	}

	/**
	 * 인터페이스 ID로 생성
	 * @param interfaceId 인터페이스 ID
	 */
	public Interface(String interfaceId) {
		// Only the id is set; the child collections stay null until assigned or loaded, which
		// getInterfaceService and getProperty depend on.
		this.interfaceId = interfaceId;
	}

	/**
	 * @return 인터페이스 ID
	 */
	public String getInterfaceId() {
		return interfaceId;
	}

	/**
	 * @param interfaceId 인터페이스 ID
	 */
	public void setInterfaceId(String interfaceId) {
		// Property lookups build their key from this id, so changing it without rekeying the
		// property map makes lookups miss.
		this.interfaceId = interfaceId;
	}

	/**
	 * @return 인터페이스 명
	 */
	public String getInterfaceName() {
		return interfaceName;
	}

	/**
	 * @param interfaceName 인터페이스 명
	 */
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	/**
	 * @return 권한 ID
	 */
	public String getPrivilegeId() {
		return privilegeId;
	}

	/**
	 * @param privilegeId 권한 ID
	 */
	public void setPrivilegeId(String privilegeId) {
		this.privilegeId = privilegeId;
	}

	/**
	 * @return 개인용 여부
	 */
	public char getPrivateYn() {
		return privateYn;
	}

	/**
	 * @param privateYn 개인용 여부
	 */
	public void setPrivateYn(char privateYn) {
		this.privateYn = privateYn;
	}

	/**
	 * @return 인터페이스 형식
	 */
	public String getInterfaceType() {
		return interfaceType;
	}

	/**
	 * @param interfaceType 인터페이스 형식
	 */
	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}

	/**
	 * @return 도메인
	 */
	public String getMetaDomain() {
		return metaDomain;
	}

	/**
	 * @param metaDomain 도메인
	 */
	public void setMetaDomain(String metaDomain) {
		this.metaDomain = metaDomain;
	}

	/**
	 * @return 어댑터 ID
	 */
	public String getAdapterId() {
		return adapterId;
	}

	/**
	 * @param adapterId 어댑터 ID
	 */
	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	/**
	 * @return 인터페이스 오퍼레이션
	 */
	public String getInterfaceOperation() {
		return interfaceOperation;
	}

	/**
	 * @param interfaceOperation 인터페이스 오퍼레이션
	 */
	public void setInterfaceOperation(String interfaceOperation) {
		this.interfaceOperation = interfaceOperation;
	}

	/**
	 * @return 스케줄 구분
	 */
	public char getScheduleType() {
		return scheduleType;
	}

	/**
	 * @param scheduleType 스케줄 구분
	 */
	public void setScheduleType(char scheduleType) {
		this.scheduleType = scheduleType;
	}

	/**
	 * @return 비활성 여부
	 */
	public char getDisabledYn() {
		return disabledYn;
	}

	/**
	 * @param disabledYn 비활성 여부
	 */
	public void setDisabledYn(char disabledYn) {
		this.disabledYn = disabledYn;
	}

	/**
	 * @return cron 표현식
	 */
	public String getCronExpression() {
		return cronExpression;
	}

	/**
	 * @param cronExpression cron 표현식
	 */
	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	/**
	 * @return 캘린더 ID
	 */
	public String getCalendarId() {
		return calendarId;
	}

	/**
	 * @param calendarId 캘린더 ID
	 */
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	/**
	 * @return 요청 레코드 ID
	 */
	public String getRequestRecordId() {
		return requestRecordId;
	}

	/**
	 * @param requestRecordId 요청 레코드 ID
	 */
	public void setRequestRecordId(String requestRecordId) {
		this.requestRecordId = requestRecordId;
	}

	/**
	 * @return 그룹 명
	 */
	public String getInterfaceGroup() {
		return interfaceGroup;
	}

	/**
	 * @param interfaceGroup 그룹 명
	 */
	public void setInterfaceGroup(String interfaceGroup) {
		this.interfaceGroup = interfaceGroup;
	}

	/**
	 * @return 인터페이스 설명
	 */
	public String getInterfaceDesc() {
		return interfaceDesc;
	}

	/**
	 * @param interfaceDesc 인터페이스 설명
	 */
	public void setInterfaceDesc(String interfaceDesc) {
		this.interfaceDesc = interfaceDesc;
	}

	/**
	 * @return 사용 일자
	 */
	public Timestamp getUsedTimestamp() {
		return usedTimestamp;
	}

	/**
	 * @param usedTimestamp 사용 일자
	 */
	public void setUsedTimestamp(Timestamp usedTimestamp) {
		this.usedTimestamp = usedTimestamp;
	}

	/**
	 * @return 수정 버전
	 */
	public int getUpdateVersion() {
		return updateVersion;
	}

	/**
	 * @param updateVersion 수정 버전
	 */
	public void setUpdateVersion(int updateVersion) {
		this.updateVersion = updateVersion;
	}

	/**
	 * @return 수정 일자
	 */
	public Timestamp getUpdateTimestamp() {
		return updateTimestamp;
	}

	/**
	 * @param updateTimestamp 수정 일자
	 */
	public void setUpdateTimestamp(Timestamp updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	/**
	 * @return 수정 사용자 ID
	 */
	public String getUpdateUserId() {
		return updateUserId;
	}

	/**
	 * @param updateUserId 수정 사용자 ID
	 */
	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}

	/**
	 * @return 잠금 사용자 ID
	 */
	public String getLockUserId() {
		return lockUserId;
	}

	/**
	 * @param lockUserId 잠금 사용자 ID
	 */
	public void setLockUserId(String lockUserId) {
		this.lockUserId = lockUserId;
	}

	/**
	 * @return 응답 레코드 리스트
	 */
	public List<InterfaceResponse> getInterfaceResponses() {
		return interfaceResponses;
	}

	/**
	 * @param interfaceResponses 응답 레코드 리스트
	 */
	public void setInterfaceResponses(List<InterfaceResponse> interfaceResponses) {
		this.interfaceResponses = interfaceResponses;
	}

	/**
	 * @return 서비스 리스트
	 */
	public List<InterfaceService> getInterfaceServices() {
		return interfaceServices;
	}

	/**
	 * @param interfaceServices 서비스 리스트
	 */
	public void setInterfaceServices(List<InterfaceService> interfaceServices) {
		// Replacing the list does not reset an already built service map; getInterfaceService
		// keeps answering from the old entries.
		this.interfaceServices = interfaceServices;
	}

	/**
	 * @return 인터페이스 속성 매핑
	 */
	public Map<InterfacePropertyPK, InterfaceProperty> getInterfaceProperty() {
		return interfaceProperty;
	}

	/**
	 * @param interfaceProperty 인터페이스 속성 매핑
	 */
	public void setInterfaceProperty(Map<InterfacePropertyPK, InterfaceProperty> interfaceProperty) {
		// getProperty reads this map directly, so it must be non-null before any property lookup.
		this.interfaceProperty = interfaceProperty;
	}

	/**
	 * @return 사용 여부
	 */
	public char getUsedYn() {
		return usedYn;
	}

	/**
	 * @param usedYn 사용 여부
	 */
	public void setUsedYn(char usedYn) {
		this.usedYn = usedYn;
	}

	/**
	 * @return 요청 레코드
	 */
	public Record getRequestRecordObject() {
		return requestRecordObject;
	}

	/**
	 * @param requestRecordObject 요청 레코드
	 */
	public void setRequestRecordObject(Record requestRecordObject) {
		this.requestRecordObject = requestRecordObject;
	}

	/**
	 * @return 응답 레코드 ID
	 */
	public String getResponseRecordId() {
		return responseRecordId;
	}

	/**
	 * @param responseRecordId 응답 레코드 ID
	 */
	public void setResponseRecordId(String responseRecordId) {
		this.responseRecordId = responseRecordId;
	}

	/**
	 * @return 응답 레코드
	 */
	public Record getResponseRecordObject() {
		return responseRecordObject;
	}

	/**
	 * @param responseRecordObject 응답 레코드
	 */
	public void setResponseRecordObject(Record responseRecordObject) {
		this.responseRecordObject = responseRecordObject;
	}

	/**
	 * @return 인터페이스 속성 리스트
	 */
	public List<InterfaceProperty> getInterfaceProperties() {
		return interfaceProperties;
	}

	/**
	 * @param interfaceProperties 인터페이스 속성 리스트
	 */
	public void setInterfaceProperties(List<InterfaceProperty> interfaceProperties) {
		this.interfaceProperties = interfaceProperties;
	}

	/**
	 * serviceId로 인터페이스 서비스 획득
	 * @param serviceId 서비스 ID
	 * @return 인터페이스 서비스
	 */
	public InterfaceService getInterfaceService(String serviceId) {
		// The service map is built lazily, once, from interfaceServices on the first call. Later
		// changes to interfaceServices are not reflected, and the list must already be loaded when
		// the first call is made.
		if (null == interfaceServiceMap) {
			synchronized (this) {
				Map<String, InterfaceService> interfaceServiceMapLocal;

				// Checked again under the lock so that two threads racing past the outer check do
				// not both build the map.
				if (null == interfaceServiceMap) {
					interfaceServiceMapLocal = new HashMap<String, InterfaceService>();

					for (InterfaceService interfaceService : interfaceServices) {
						// The list is ordered by serviceOrder, so when two services share a
						// serviceId the later one replaces the earlier one in the map.
						interfaceServiceMapLocal.put(interfaceService.getPk().getServiceId(), interfaceService);
					}

					// The map is published only after it is fully filled, so a reader that skips
					// the lock sees either null or the complete map, never a partial one.
					interfaceServiceMap = interfaceServiceMapLocal;
				}
			}
		}

		return interfaceServiceMap.get(serviceId);
	}

	/**
	 * @return 인식 리스트
	 */
	public List<InterfaceRecognize> getInterfaceRecognizes() {
		return interfaceRecognizes;
	}

	/**
	 * @param interfaceRecognizes 인식 리스트
	 */
	public void setInterfaceRecognizes(List<InterfaceRecognize> interfaceRecognizes) {
		this.interfaceRecognizes = interfaceRecognizes;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quaredex.igate.repository.PropertiedMeta#getProperty(java.lang.String , java.lang.String)
	 */
	@Override
	public String getProperty(String propertyKey, String defaultValue) {
		InterfaceProperty interfaceProperty = getInterfaceProperty(propertyKey);

		// The default applies only when the key is absent; an empty stored value is returned as
		// is.
		return null == interfaceProperty ? defaultValue : interfaceProperty.getPropertyValue();
	}

	/*
	 * (non-Javadoc)
	 * @see com.quaredex.igate.repository.PropertiedMeta#getProperty(java.lang.String , int)
	 */
	@Override
	public int getProperty(String propertyKey, int defaultValue) {
		// A missing key, a null value or unparsable text give the default, e.g. "30" gives 30 and
		// "x" gives defaultValue.
		InterfaceProperty interfaceProperty = getInterfaceProperty(propertyKey);

		try {
			return null == interfaceProperty ? defaultValue : Integer.parseInt(interfaceProperty.getPropertyValue());
		} catch (Throwable th) {
			return defaultValue;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.quaredex.igate.repository.PropertiedMeta#getProperty(java.lang.String , long)
	 */
	@Override
	public long getProperty(String propertyKey, long defaultValue) {
		// Same fallback as the int form; values beyond the long range also give the default.
		InterfaceProperty interfaceProperty = getInterfaceProperty(propertyKey);

		try {
			return null == interfaceProperty ? defaultValue : Long.parseLong(interfaceProperty.getPropertyValue());
		} catch (Throwable th) {
			return defaultValue;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.quaredex.igate.repository.PropertiedMeta#getProperty(java.lang.String , boolean)
	 */
	@Override
	public boolean getProperty(String propertyKey, boolean defaultValue) {
		// parseBoolean does not throw, so a present value never yields the default. Anything other
		// than "true" in any case, including null, gives false.
		InterfaceProperty interfaceProperty = getInterfaceProperty(propertyKey);

		try {
			return null == interfaceProperty ? defaultValue : Boolean.parseBoolean(interfaceProperty.getPropertyValue());
		} catch (Throwable th) {
			return defaultValue;
		}
	}

	// 인터페이스 속성 획득
	private InterfaceProperty getInterfaceProperty(String propertyKey) {
		// Unlike Instance, values are returned as stored with no decryption. The key pairs this
		// interface's current id with the property key, and the property map must be set.
		return getInterfaceProperty().get(new InterfacePropertyPK(getInterfaceId(), propertyKey));
	}
}
