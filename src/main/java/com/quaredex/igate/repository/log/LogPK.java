/*
 * Composite key of date-time and id shared by the log entities, embedded so each entity maps it to
 * its own table. It also carries a transient partition id that travels with lookups but plays no
 * part in the stored key or in equality.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;

/**
 * Key of IGT_BATCH_LOG and the trace-log tables: LOG_DATE_TIME, LOG_ID.
 */
@Embeddable
public class LogPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "LOG_DATE_TIME")
	private String logDateTime;
	@Column(name = "LOG_ID")
	private String logId;

	/** The row's partition, carried for lookups only: not a key column (the owner maps PARTITION_ID). */
	@Transient
	private String partitionId;

	/**
	 * Used by JPA on load; because partitionId is transient, JPA never fills it.
	 */
	public LogPK() {
	}

	public LogPK(String logDateTime, String logId) {
		this.logDateTime = logDateTime;
		this.logId = logId;
	}

	public String getLogDateTime() {
		return logDateTime;
	}

	public void setLogDateTime(String logDateTime) {
		this.logDateTime = logDateTime;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getPartitionId() {
		return partitionId;
	}

	public void setPartitionId(String partitionId) {
		this.partitionId = partitionId;
	}

	@Override
	public int hashCode() {
		// Leaves out partitionId, matching equals, so two keys that differ only in partition are
		// the same key.
		return Objects.hash(logDateTime, logId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LogPK other = (LogPK) obj;
		return Objects.equals(logDateTime, other.logDateTime) && Objects.equals(logId, other.logId);
	}
}
