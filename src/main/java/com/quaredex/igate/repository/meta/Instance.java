package com.quaredex.igate.repository.meta;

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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * 인스턴스에 대한 메타, 조회 구분 : instance.select.all, instance.select.runtime, instance.select.runimeLog
 */
@Entity
@Table(name = "IGT_INSTANCE")
@NamedQueries(value = {@NamedQuery(name = Instance.SELECT_ALL, query = "SELECT i.instanceId FROM InstanceProperty p INNER JOIN p.instance i WHERE p.pk.propertyKey='jmx.service.url' ORDER BY 1"), @NamedQuery(name = Instance.SELECT_RUNTIME, query = "SELECT i.instanceId FROM InstanceProperty p INNER JOIN p.instance i WHERE p.pk.propertyKey='jmx.service.url' AND i.instanceType = :instanceType ORDER BY 1"), @NamedQuery(name = Instance.SELECT_RUNTIME_LOG, query = "SELECT i.instanceId FROM InstanceProperty p INNER JOIN p.instance i WHERE p.pk.propertyKey='jmx.service.url' AND i.instanceType IN ('T', 'L') ORDER BY 1")})
@Proxy(lazy = false)
public class Instance implements Serializable, PropertiedMeta {
	/** serialVersionUID */
	private static final long serialVersionUID = 3681494145961113643L;

	/** 조회 구분 : 모든 */
	public static final String SELECT_ALL = "instance.select.all";

	/** 조회 구분 : 지정한 구분 */
	public static final String SELECT_RUNTIME = "instance.select.runtime";

	/** 조회 구분 : 거래 및 로그 */
	public static final String SELECT_RUNTIME_LOG = "instance.select.runimeLog";

	/** 구분 : 관리 */
	public static final char TYPE_ADM = 'A';

	/** 구분 : 거래 */
	public static final char TYPE_TRX = 'T';

	/** 구분 : 로그 */
	public static final char TYPE_LOG = 'L';

	/** 구분 : 모니터 */
	public static final char TYPE_MNT = 'M';

	/** 속성 : cluster group */
	public static final String PROT_CLUSTER_GROUP = "cluster.group";

	/** 속성 default : cluster group */
	public static final String PROT_CLUSTER_GROUP_DEFAULT = "Cluster";

	/** 속성 : cluster initial host */
	public static final String PROT_CLUSTER_INITIAL_HOST = "cluster.initialHost";

	/** 속성 : cluster port */
	public static final String PROT_CLUSTER_PORT = "cluster.port";

	/** 속성 default : cluster port */
	public static final String PROT_CLUSTER_PORT_DEFAULT = "7800";

	/** 속성 : 외부 주소 */
	public static final String PROT_EXTERNAL_ADDRESS = "externalAddress";

	/** 속성 : jmx env 접두사 */
	public static final String PROT_JMX_ENV = "jmx.env.";

	/** 속성 : jmx service password */
	public static final String PROT_JMX_PASS = "jmx.service.password";

	/** 속성 : jmx service port */
	public static final String PROT_JMX_PORT = "jmx.service.port";

	/** 속성 : jmx service url */
	public static final String PROT_JMX_URL = "jmx.service.url";

	/** 속성 : jmx service user */
	public static final String PROT_JMX_USER = "jmx.service.user";

	/** 속성 : 로거 포트 */
	public static final String PROT_LOGGER_PORT = "logger.port";

	/** 속성 : migration source */
	public static final String PROT_MIGRATION_SOURCE = "migration.source";

	/** 속성 : migration target */
	public static final String PROT_MIGRATION_TARGET = "migration.target";

	/** 속성 : migration timeout */
	public static final String PROT_MIGRATION_TIMEOUT = "migration.timeout";

	/** 속성 : 신뢰되지 않은 인증서를 허용, 마이그레이션 */
	public static final String PROT_MIGRATION_UNTRUSTED_CERTS = "migration.untrustedCerts";

	/** 속성 : 모니터 CORS */
	public static final String PROT_MONITOR_CORS = "monitor.cors";

	/** 속성 : 모니터 포트 */
	public static final String PROT_MONITOR_PORT = "monitor.port";

	/** 속성 : 모니터 URL */
	public static final String PROT_MONITOR_URL = "monitor.url";

	/** 속성 : socket offset */
	public static final String PROT_SOCKET_OFFSET = "socket.offset";

	/** 속성 default : socket offset */
	public static final int PROT_SOCKET_OFFSET_DEFAULT = 0;

	/** 속성 : 테스트 케이스 URL */
	public static final String PROT_TESTCASE_URL = "testcase.url";

	/** 속성 : scale out */
	public static final String PROT_SCALEOUT = "igate.scaleout";

	/** 인스턴스 Id */
	@Id
	@Column(name = "INSTANCE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String instanceId;

	/** 인스턴스 구분(Type) / 거래, 로그, 관리, 감시 */
	@Column(name = "INSTANCE_TYPE")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private char instanceType = ' ';

	/** 로그 레벨 */
	@Column(name = "LOG_LEVEL")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String logLevel;

	/** 인스턴스가 위치한 주소 */
	@Column(name = "INSTANCE_ADDRESS")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String instanceAddress;

	/** 인스턴스가 위치한 노드 */
	@Column(name = "INSTANCE_NODE")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String instanceNode;

	/** 인스턴스 다운 상태 */
	@Column(name = "DOWN_STATUS")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char downStatus = 'N';

	/** instanceProperty 매핑 */
	@OneToMany(mappedBy = "instance", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@MapKey(name = "pk")
	@Fetch(FetchMode.SELECT)
	private Map<InstancePropertyPK, InstanceProperty> instanceProperty;

	/** 인스턴스 속성 리스트 */
	@Transient
	@FieldRestriction(childClass = InstanceProperty.class)
	private List<InstanceProperty> instanceProperties;

	/**
	 * @return 인스턴스 Id
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * @param instanceId 인스턴스 Id
	 */
	public void setInstanceId(String instanceId) {
		// Property lookups build their key from this id. Changing it without rekeying the property
		// map makes every lookup miss and return the default.
		this.instanceId = instanceId;
	}

	/**
	 * @return 인스턴스 구분(Type) / 거래, 로그, 관리, 감시
	 */
	public char getInstanceType() {
		return instanceType;
	}

	/**
	 * @param instanceType 인스턴스 구분(Type) / 거래, 로그, 관리, 감시
	 */
	public void setInstanceType(char instanceType) {
		this.instanceType = instanceType;
	}

	/**
	 * @return 로그 레벨
	 */
	public String getLogLevel() {
		return logLevel;
	}

	/**
	 * @param logLevel 로그 레벨
	 */
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * @return 인스턴스가 위치한 주소
	 */
	public String getInstanceAddress() {
		return instanceAddress;
	}

	/**
	 * @param instanceAddress 인스턴스가 위치한 주소
	 */
	public void setInstanceAddress(String instanceAddress) {
		this.instanceAddress = instanceAddress;
	}

	/**
	 * @return 인스턴스가 위치한 노드
	 */
	public String getInstanceNode() {
		return instanceNode;
	}

	/**
	 * @param instanceNode 인스턴스가 위치한 노드
	 */
	public void setInstanceNode(String instanceNode) {
		this.instanceNode = instanceNode;
	}

	/**
	 * @return 인스턴스 다운 상태
	 */
	public char getDownStatus() {
		return downStatus;
	}

	/**
	 * @param downStatus 인스턴스 다운 상태
	 */
	public void setDownStatus(char downStatus) {
		this.downStatus = downStatus;
	}

	/**
	 * @return instanceProperty 매핑
	 */
	public Map<InstancePropertyPK, InstanceProperty> getInstanceProperty() {
		return instanceProperty;
	}

	/**
	 * @param instanceProperty instanceProperty 매핑
	 */
	public void setInstanceProperty(Map<InstancePropertyPK, InstanceProperty> instanceProperty) {
		this.instanceProperty = instanceProperty;
	}

	/**
	 * @return 인스턴스 속성 리스트
	 */
	public List<InstanceProperty> getInstanceProperties() {
		return instanceProperties;
	}

	/**
	 * @param instanceProperties 인스턴스 속성 리스트
	 */
	public void setInstanceProperties(List<InstanceProperty> instanceProperties) {
		this.instanceProperties = instanceProperties;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quaredex.igate.repository.PropertiedMeta#getProperty(java.lang.String , java.lang.String)
	 */
	@Override
	public String getProperty(String propertyKey, String defaultValue) {
		InstanceProperty instanceProperty = getInstanceProperty(propertyKey);

		// The default applies only when the key is absent. A present property is returned as
		// stored, even when its value is empty.
		return null == instanceProperty ? defaultValue : instanceProperty.getPropertyValue();
	}

	/*
	 * (non-Javadoc)
	 * @see com.quaredex.igate.repository.PropertiedMeta#getProperty(java.lang.String , int)
	 */
	@Override
	public int getProperty(String propertyKey, int defaultValue) {
		InstanceProperty instanceProperty = getInstanceProperty(propertyKey);

		try {
			// A missing key, a null value or unparsable text all yield the default, e.g. "7800"
			// gives 7800 and "abc" gives defaultValue. Throwable is caught, so any failure inside
			// the lookup or decryption also falls back to the default.
			return null == instanceProperty ? defaultValue : Integer.parseInt(instanceProperty.getPropertyValue());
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
		InstanceProperty instanceProperty = getInstanceProperty(propertyKey);

		try {
			// Same fallback as the int form; values beyond the long range also give the default.
			return null == instanceProperty ? defaultValue : Long.parseLong(instanceProperty.getPropertyValue());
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
		InstanceProperty instanceProperty = getInstanceProperty(propertyKey);

		try {
			// Boolean.parseBoolean does not throw, so a present value never yields the default.
			// Only "true" in any case gives true; "yes", "1" or a null value give false.
			return null == instanceProperty ? defaultValue : Boolean.parseBoolean(instanceProperty.getPropertyValue());
		} catch (Throwable th) {
			return defaultValue;
		}
	}

	// 인스턴스 속성, 암호 속성은 복호화한 값으로 반환
	private InstanceProperty getInstanceProperty(String propertyKey) {
		// Properties are keyed by their full primary key, so the lookup only hits when the stored
		// pk carries this instance's current id together with the given key. The eagerly loaded
		// map must be set before any getProperty call.
		InstanceProperty property = instanceProperty.get(new InstancePropertyPK(getInstanceId(), propertyKey));

		if (null != property) {
			// The cipher flag is transient and never read from the table, so only entries flagged
			// in memory are decrypted. A blank ciphered value is returned as stored, not passed to
			// Password.decrypt.
			if (property.isCipher() && !StringUtils.isBlank(property.getPropertyValue())) {
				// A new object holds the plain text so the managed entity keeps its stored value
				// and nothing decrypted is written back. The copy has no pk or instance set;
				// callers only read its value.
				InstanceProperty plain = new InstanceProperty();

				plain.setPropertyValue(Password.decrypt(property.getPropertyValue()));

				return plain;
			}
		}

		return property;
	}
}
