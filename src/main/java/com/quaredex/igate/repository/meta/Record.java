/*
 * JPA entity for a record definition stored in IGT_RECORD. It owns an eagerly loaded, ordered list
 * of Field children that are cascaded and orphan-removed with it. Besides its columns it carries
 * transient state: an embedded flag, a field object reference and a Properties view decoded lazily
 * from the recordOptions string. The class-level named query returns only the type character for a
 * record id. Records sort by record id.
 */
package com.quaredex.igate.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.util.PropertyUtils;
import com.quaredex.imanager.repository.EmbeddedMeta;
import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Group;
import com.quaredex.imanager.repository.Name;
import com.quaredex.imanager.repository.PrivilegedMeta;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * 레코드 정의 객체
 */
@Entity
@Table(name = "IGT_RECORD")
@Proxy(lazy=false)
@NamedQuery(name=Record.SELECT_RECORD_TYPE, query="SELECT recordType FROM Record WHERE recordId=:recordId")
public class Record implements Serializable, Comparable<Record>, PrivilegedMeta, EmbeddedMeta {
	private static final long serialVersionUID = 7761742206086746159L;

	/**
	 * Type codes stored in RECORD_TYPE; new instances default to TYPE_COMMON.
	 */
	public static final char TYPE_COMMON = 'c';
	public static final char TYPE_HEADER = 'H';
	public static final char TYPE_REFER = 'R';
	public static final char TYPE_INDIVI = 'I';
	public static final char TYPE_EMBED = 'E';
	
	public static final String PROPT_RECORD = "Property.Record";
	public static final String PROPT_CAT_TYPE = ".Type";
	public static final String PROPT_CAT_GROUP = ".Group";
	
	/**
	 * Name of the named query declared on this class; callers bind the recordId parameter and get
	 * back the single recordType value.
	 */
	public static final String SELECT_RECORD_TYPE = "record.select.recordType";
	
	@Id
	@Column(name="RECORD_ID")
	@FieldRestriction(unformalize='B', nullable=false, where='k')
	private String recordId;
	@Column(name="RECORD_NAME")
	@FieldRestriction(unformalize='B', where='I')
	@Name
	private String recordName;
	@Column(name="PRIVILEGE_ID")
	@FieldRestriction(unformalize='B', nullable=false, where='I')
	private String privilegeId;
	@Column(name="PRIVATE_YN")
	@FieldRestriction(unformalize='B', nullable=false)
	private char privateYn = 'N';
	@Column(name="RECORD_TYPE")
	@FieldRestriction(unformalize='B', nullable=false)
	private char recordType = TYPE_COMMON;
	@Column(name="META_DOMAIN")
	@FieldRestriction(unformalize='B')
	private String metaDomain;
	@Column(name="RECORD_OPTIONS")
	@FieldRestriction(unformalize='B')
	private String recordOptions;
	@Column(name="RECORD_GROUP")
	@FieldRestriction(unformalize='B', nullable=false, where='k')
	@Group
	private String recordGroup;
	@Column(name="RECORD_DESC")
	@FieldRestriction(unformalize='B', where='I')
	private String recordDesc;
	@Column(name="UPDATE_VERSION")
	private int updateVersion;
	@Column(name="UPDATE_TIMESTAMP")
	private Timestamp updateTimestamp;
	@Column(name="UPDATE_USER_ID")
	private String updateUserId;
	@Column(name="LOCK_USER_ID")
	private String lockUserId;
	/**
	 * Cascade ALL with orphanRemoval means that removing a Field from this list deletes its row on
	 * flush. mappedBy makes Field's record property the owner of the foreign key. FetchMode.SELECT
	 * loads the children with a separate select instead of a join, ordered by pk.recordId and then
	 * fieldOrder.
	 */
	@OneToMany(cascade={CascadeType.ALL}, fetch=FetchType.EAGER, mappedBy="record", orphanRemoval=true)
	@OrderBy("pk.recordId, fieldOrder") // 고유 키 순서대로 쿼리
	@Fetch(FetchMode.SELECT)
	@FieldRestriction(childClass=Field.class)
	private List<Field> fields;
	/**
	 * Not persisted and left out of JSON, so it must be set again after every load or
	 * deserialization.
	 */
	@Transient
	@JsonIgnore
	private boolean embedded = false;
	
	/**
	 * Cache of the decoded recordOptions; it is not persisted, so it starts null after loading and
	 * is rebuilt on the first getOptions call.
	 */
	@Transient
	private Properties options;
	
	/**
	 * Not persisted and excluded from JSON output.
	 */
	@Transient				
	@JsonIgnore
	private Field fieldObject;
	
	public Record() {
	}

	public Record(String recordId) {
		this.recordId = recordId;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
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

	public char getRecordType() {
		return recordType;
	}

	public void setRecordType(char recordType) {
		this.recordType = recordType;
	}
	
	public String getMetaDomain() {
		return metaDomain;
	}

	public void setMetaDomain(String metaDomain) {
		this.metaDomain = metaDomain;
	}

	public String getRecordOptions() {
		return recordOptions;
	}

	public void setRecordOptions(String recordOptions) {
		this.recordOptions = recordOptions;
		// Dropping the cache makes the next getOptions decode the new string; without this it
		// would keep returning properties parsed from the old value.
		this.options = null;
	}

	public String getRecordGroup() {
		return recordGroup;
	}

	public void setRecordGroup(String recordGroup) {
		this.recordGroup = recordGroup;
	}

	public String getRecordDesc() {
		return recordDesc;
	}

	public void setRecordDesc(String recordDesc) {
		this.recordDesc = recordDesc;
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

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	/**
	 * 객체 속성 목록을 취득한다.
	 * 
	 * @return 객체 속성 목록
	 */
	public Properties getOptions() {
		// The string is decoded once, on first use. The recheck inside the lock stops a second
		// decode when two threads both saw null before one of them entered.
		if(null == options) {
			synchronized(this) {
				if(null == options)
					options = PropertyUtils.decode(recordOptions);
			}
		}
		return options;
	}

	/**
	 * 객체 속성을 설정한다.
	 * 
	 * @param options 객체 속성
	 */
	public void setOptions(Properties options) {
		// This replaces the cache without touching recordOptions, so the two can differ until
		// setRecordOptions is called. Passing null makes the next getOptions decode recordOptions
		// again.
		this.options = options;
	}

	public Field getFieldObject() {
		return fieldObject;
	}

	public void setFieldObject(Field fieldObject) {
		this.fieldObject = fieldObject;
	}

	@Override
	public int compareTo(Record record) {
		// Ordering uses recordId alone and requires it to be non-null in both records.
		return recordId.compareTo(record.recordId);
	}	
}
