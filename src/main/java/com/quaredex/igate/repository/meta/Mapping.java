/*
 * Persistent mapping definition in IGT_MAPPING with its ordered detail rows, plus transient
 * working data that is neither stored nor written to JSON. The details are owned by their mapping
 * field. Operations on a mapping cascade to them, details dropped from the list are deleted, and
 * they load eagerly through their own select. findMappingDetail groups the loaded details by
 * target form once and caches that grouping on the instance, so it must run only after
 * mappingDetails holds its final contents. equals and compareTo both look at the mapping id alone.
 */
package com.quaredex.igate.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.imanager.repository.EmbeddedMeta;
import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Group;
import com.quaredex.imanager.repository.Name;
import com.quaredex.imanager.repository.PrivilegedMeta;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * 맵핑 모델
 */
@Entity
@Table(name = "IGT_MAPPING")
@Proxy(lazy = false)
public class Mapping implements Serializable, Comparable<Mapping>, PrivilegedMeta, EmbeddedMeta {
	private static final long serialVersionUID = 506422006037212965L;

	/**
	 * Values for mappingType; a new instance starts as TYPE_HEADER.
	 */
	public static final char TYPE_HEADER = 'H';
	public static final char TYPE_INDI = 'I';

	@Id
	@Column(name = "MAPPING_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String mappingId;

	@Column(name = "MAPPING_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I')
	@Name
	private String mappingName;

	@Column(name = "PRIVILEGE_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String privilegeId;

	@Column(name = "PRIVATE_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char privateYn = 'N';

	@Column(name = "MAPPING_TYPE")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private char mappingType = TYPE_HEADER;

	@Column(name = "MAPPING_GROUP")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	@Group
	private String mappingGroup;

	@Column(name = "MAPPING_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String mappingDesc;

	/**
	 * Plain columns filled by callers; with no Version annotation, JPA does no optimistic locking
	 * on updateVersion.
	 */
	@Column(name = "UPDATE_VERSION")
	private int updateVersion;

	@Column(name = "UPDATE_TIMESTAMP")
	private Timestamp updateTimestamp;

	@Column(name = "UPDATE_USER_ID")
	private String updateUserId;

	@Column(name = "LOCK_USER_ID")
	private String lockUserId;

	/**
	 * Ordered by the detail key, so within one mapping the list follows mappingOrder, and
	 * findMappingDetail keeps that order inside each target-form group.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "mapping", orphanRemoval = true)
	@OrderBy("pk.mappingId, pk.mappingOrder")
	@Fetch(FetchMode.SELECT)
	@FieldRestriction(childClass = MappingDetail.class)
	private List<MappingDetail> mappingDetails;

	/**
	 * The Transient annotation keeps these fields out of the table, the transient modifier keeps
	 * them out of Java serialization, and JsonIgnore keeps them out of JSON output.
	 */
	@Transient
	@JsonIgnore
	private transient List<String> targetCandidate;
	@Transient
	@JsonIgnore
	private transient List<String> sourceCandidate;
	@Transient
	@JsonIgnore
	private transient Map<String, Object> candidateObject;
	@Transient
	@JsonIgnore
	private transient boolean embedded = false;

	/**
	 * Cache built by findMappingDetail and never rebuilt once set, so later changes to
	 * mappingDetails are not seen through it.
	 */
	@Transient
	@JsonIgnore
	private transient Map<String, List<MappingDetail>> mappingDetailMap;

	public Mapping() {
	}

	public Mapping(String mappingId) {
		this.mappingId = mappingId;
	}

	public String getMappingId() {
		return mappingId;
	}

	public void setMappingId(String mappingId) {
		this.mappingId = mappingId;
	}

	public String getMappingName() {
		return mappingName;
	}

	public void setMappingName(String mappingName) {
		this.mappingName = mappingName;
	}

	public String getMappingGroup() {
		return mappingGroup;
	}

	public void setMappingGroup(String mappingGroup) {
		this.mappingGroup = mappingGroup;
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

	public char getMappingType() {
		return mappingType;
	}

	public void setMappingType(char mappingType) {
		this.mappingType = mappingType;
	}

	public String getMappingDesc() {
		return mappingDesc;
	}

	public void setMappingDesc(String mappingDesc) {
		this.mappingDesc = mappingDesc;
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

	public List<MappingDetail> getMappingDetails() {
		return mappingDetails;
	}

	public void setMappingDetails(List<MappingDetail> mappingDetails) {
		this.mappingDetails = mappingDetails;
	}

	public List<String> getTargetCandidate() {
		return targetCandidate;
	}

	public void setTargetCandidate(List<String> targetCandidate) {
		this.targetCandidate = targetCandidate;
	}

	public List<String> getSourceCandidate() {
		return sourceCandidate;
	}

	public void setSourceCandidate(List<String> sourceCandidate) {
		this.sourceCandidate = sourceCandidate;
	}

	/**
	 * Orders by mapping id in String order; a null id on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(Mapping o) {
		return mappingId.compareTo(o.mappingId);
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	public Map<String, Object> getCandidateObject() {
		return candidateObject;
	}

	public void setCandidateObject(Map<String, Object> candidateObject) {
		this.candidateObject = candidateObject;
	}

	/**
	 * Compares mappingId only; a null mappingId on this side throws NullPointerException whenever
	 * the argument is a Mapping.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Mapping && mappingId.equals(((Mapping) obj).mappingId);
	}

	/**
	 * Returns the details whose target form equals the argument, with null and the empty string
	 * treated as the same form. For details with forms null, "A" and "A", the cache becomes {"" ->
	 * [d1], "A" -> [d2, d3]}: findMappingDetail(null) returns [d1], and an unknown form returns
	 * null. A null mappingDetails list throws NullPointerException on the first call.
	 */
	public List<MappingDetail> findMappingDetail(String targetForm) {
		// lazily group the details by target form on first use
		if (null == mappingDetailMap) {
			// The lock and the second null check keep two threads from both building the map; the
			// map is filled in a local variable and stored in the field only when complete.
			synchronized (this) {
				if (null == mappingDetailMap) {
					Map<String, List<MappingDetail>> mappingDetailMapLocal = new HashMap<String, List<MappingDetail>>();
					for (MappingDetail mappingDetail : mappingDetails) {
						// Null target forms become the empty string, so they share one key with
						// empty ones.
						String targetForm1 = StringUtils.defaultString(mappingDetail.getTargetForm());
						List<MappingDetail> targetList = mappingDetailMapLocal.get(targetForm1);
						if (null == targetList) {
							targetList = new LinkedList<MappingDetail>();
							mappingDetailMapLocal.put(targetForm1, targetList);
						}
						targetList.add(mappingDetail);
					}
					mappingDetailMap = mappingDetailMapLocal;
				}
			}
		}
		// Returns the cached list itself, so a caller that changes it changes later results.
		return mappingDetailMap.get(StringUtils.defaultString(targetForm));
	}
}
