/*
 * Composite key of a container user, pairing CONTAINER_ID with CONTAINER_USER_ID, with equality by
 * value and ordering by container id, then user id.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * <pre>
 * com.quaredex.igate.repository.meta
 * 	   - MonitorContainerUserPK.java
 * 
 * 모니터링 컨테이너 유저 조회 PK
 * 
 * </pre>
 * 
 */
@Embeddable
public class MonitorContainerUserPK implements Serializable, Comparable<MonitorContainerUserPK> {

	private static final long serialVersionUID = 7320648325663420608L;

	
	@Column(name="CONTAINER_ID")
	private String containerId;
	
	@Column(name="CONTAINER_USER_ID")
	private String containerUserId;

	/**
	 * JPA needs this no-argument constructor to create the embeddable key when it loads rows.
	 */
	public MonitorContainerUserPK() {}

	/**
	 * Sets both key parts in one step without any null check.
	 */
	public MonitorContainerUserPK(String containerId, String containerUserId) {
		this.containerId = containerId;
		this.containerUserId = containerUserId;
	}

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public String getContainerUserId() {
		return containerUserId;
	}

	public void setContainerUserId(String containerUserId) {
		this.containerUserId = containerUserId;
	}
	
	
	/**
	 * Same 31-multiplier scheme as the component target key, with null counting as 0. For ("A",
	 * null), "A".hashCode() is 65, so the result is 31 * (31 * 1 + 65) + 0 = 2976.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((containerId == null) ? 0 : containerId.hashCode());
		result = prime
				* result
				+ ((containerUserId == null) ? 0 : containerUserId
						.hashCode());
		return result;
	}
	/**
	 * Compares field by field and handles null safely; only instances of exactly this class can be
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MonitorContainerUserPK other = (MonitorContainerUserPK) obj;
		if (containerId == null) {
			if (other.containerId != null)
				return false;
		} else if (!containerId.equals(other.containerId))
			return false;
		if (containerUserId == null) {
			if (other.containerUserId != null)
				return false;
		} else if (!containerUserId.equals(other.containerUserId))
			return false;
		return true;
	}
	/**
	 * Sorts by containerId and breaks ties with containerUserId; a null in either compared field
	 * throws NullPointerException, even though equals accepts nulls.
	 */
	@Override
	public int compareTo(MonitorContainerUserPK o) {
		int containerRet = this.containerId.compareTo(o.containerId);
		return 0 == containerRet ? this.containerUserId.compareTo(o.containerUserId) : containerRet;
	}
}
