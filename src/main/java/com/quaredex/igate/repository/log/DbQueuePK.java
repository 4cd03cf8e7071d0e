/*
 * Serves as the embeddable composite key of the database queue table, identifying a row by
 * adapter, creation time and UUID. equals and hashCode use all three fields, so two keys match
 * only when each part does, with null matching null.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_DB_QUEUE: ADAPTER_ID, CREATE_TIMESTAMP, UUID.
 */
@Embeddable
public class DbQueuePK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "ADAPTER_ID")
	private String adapterId;
	/**
	 * Compared through Timestamp.equals, which includes nanoseconds, so two timestamps that differ
	 * by only 1 ns give different keys.
	 */
	@Column(name = "CREATE_TIMESTAMP")
	private Timestamp createTimestamp;
	@Column(name = "UUID")
	private String uuid;

	/**
	 * JPA needs this no-argument constructor to build the key.
	 */
	public DbQueuePK() {
	}

	public DbQueuePK(String adapterId, Timestamp createTimestamp, String uuid) {
		this.adapterId = adapterId;
		this.createTimestamp = createTimestamp;
		this.uuid = uuid;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public Timestamp getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(Timestamp createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public int hashCode() {
		return Objects.hash(adapterId, createTimestamp, uuid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// A subclass instance never equals this key.
		if (obj == null || getClass() != obj.getClass())
			return false;
		DbQueuePK other = (DbQueuePK) obj;
		return Objects.equals(adapterId, other.adapterId) && Objects.equals(createTimestamp, other.createTimestamp) && Objects.equals(uuid, other.uuid);
	}
}
