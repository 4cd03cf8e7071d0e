package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * SAF(Store And Forward) 기본키 클래스
 */
@Embeddable
public class SafMessagePK implements Serializable {

	/**
	 * Together, the four key columns CREATE_DATE_TIME, ADAPTER_ID, INSTANCE_ID and SAF_ID identify
	 * one SAF row.
	 */
	private static final long serialVersionUID = 8471170186558902156L;
	/* 생성일시 */
	@Column(name = "CREATE_DATE_TIME")
	@FieldRestriction(where = 'E')
	private String createDateTime;
	
	/* adapter id */
	@Column(name = "ADAPTER_ID")
	@FieldRestriction(where='k')
	private String adapterId;
	
	/* instance id */
	@Column(name = "INSTANCE_ID")
	@FieldRestriction(unformalize='B', nullable=false, where='E')
	private String instanceId;
	
	/* SAF ID*/
	@Column(name = "SAF_ID")
	@FieldRestriction(where='k')
	private String safId;
	
	/**
	 * 디폴트 생성자.
	 */
	public SafMessagePK() {
		
	}
	
	/**
	 * 생성자.
	 *
	 * @param createDateTime the 생성일시
	 * @param adapterId the adapter id
	 * @param instanceId the instance id
	 * @param safId the SAF ID
	 */
	public SafMessagePK(String createDateTime, String adapterId, String instanceId, String safId) {
		this.createDateTime = createDateTime;
		this.adapterId = adapterId;
		this.instanceId = instanceId;
		this.safId = safId;
	}

	/**
	 * 생성  일시를 반환합니다.
	 *
	 * @return the 생성  일시
	 */
	public String getCreateDateTime() {
		return createDateTime;
	}

	/**
	 * 주어진 생성 일시을 설정합니다.
	 *
	 * @param createDateTime the 생성 일시
	 */
	public void setCreateDateTime(String createDateTime) {
		this.createDateTime = createDateTime;
	}
	
	/**
	 * adapter id를 반환합니다.
	 *
	 * @return the adapter id
	 */
	public String getAdapterId() {
		return adapterId;
	}
	
	/**
	 * 주어진 adapter id를 설정합니다.
	 *
	 * @param adapterId adapter id
	 */
	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	/**
	 * instance id를 반환합니다.
	 *
	 * @return the instance id
	 */
	public String getInstanceId() {
		return instanceId;
	}
	
	/**
	 * 주어진 instance id를 설정합니다.
	 *
	 * @param instanceId instance id
	 */
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	
	/**
	 * SAF ID를 반환합니다.
	 *
	 * @return the SAF ID
	 */
	public String getSafId() {
		return safId;
	}
	
	/**
	 * 주어진 SAF ID를 설정합니다.
	 *
	 * @param safId the SAF ID
	 */
	public void setSafId(String safId) {
		this.safId = safId;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// All four key fields feed the hash, and a null field counts as 0, so two keys that are
		// equal by equals always hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((adapterId == null) ? 0 : adapterId.hashCode());
		result = prime * result + ((createDateTime == null) ? 0 : createDateTime.hashCode());
		result = prime * result + ((instanceId == null) ? 0 : instanceId.hashCode());
		result = prime * result + ((safId == null) ? 0 : safId.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Comparison is by exact class, not instanceof, so a subclass key never equals a plain
		// SafMessagePK. Null fields match only other null fields.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SafMessagePK other = (SafMessagePK) obj;
		if (adapterId == null) {
			if (other.adapterId != null)
				return false;
		} else if (!adapterId.equals(other.adapterId))
			return false;
		if (createDateTime == null) {
			if (other.createDateTime != null)
				return false;
		} else if (!createDateTime.equals(other.createDateTime))
			return false;
		if (instanceId == null) {
			if (other.instanceId != null)
				return false;
		} else if (!instanceId.equals(other.instanceId))
			return false;
		if (safId == null) {
			if (other.safId != null)
				return false;
		} else if (!safId.equals(other.safId))
			return false;
		return true;
	}
}
