/*
 * JPA entity for one row of IGT_JOB_RESULT, keyed by an embedded JobResultPK and holding the run's
 * outcome, execution time and exception details. The two scheduled-time fields are transient, so
 * they travel with the object for searches but are never read from or written to the table.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

/**
 * Result of one scheduled run of a job on an instance. A failed run ('N') names the exception log
 * row by its date-time and id.
 */
@Entity
@Table(name = "IGT_JOB_RESULT")
@Proxy(lazy = false)
public class JobResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Embedded key whose three columns live in JobResultPK; its equals and hashCode decide row
	 * identity.
	 */
	@EmbeddedId
	private JobResultPK pk;

	/**
	 * A primitive char, so an entity built in code without a setter call holds the zero char
	 * rather than null.
	 */
	@Column(name = "SUCCESS_YN")
	private char successYn;

	@Column(name = "EXECUTE_TIMESTAMP")
	private Timestamp executeTimestamp;

	/**
	 * The length only shapes generated DDL; nothing here trims the text, so a longer message must
	 * be cut before saving.
	 */
	@Column(name = "EXCEPTION_MESSAGE", length = 4000)
	private String exceptionMessage;

	@Column(name = "EXCEPTION_DATE_TIME")
	private String exceptionDateTime;

	@Column(name = "EXCEPTION_ID")
	private String exceptionId;

	/** Search range of the screens on the scheduled time; not stored. */
	@Transient
	private Timestamp fromScheduledDateTime;

	/**
	 * Upper bound of the same search range; like the lower bound it is never persisted.
	 */
	@Transient
	private Timestamp toScheduledDateTime;

	public JobResultPK getPk() {
		return pk;
	}

	public void setPk(JobResultPK pk) {
		this.pk = pk;
	}

	public char getSuccessYn() {
		return successYn;
	}

	public void setSuccessYn(char successYn) {
		this.successYn = successYn;
	}

	public Timestamp getExecuteTimestamp() {
		return executeTimestamp;
	}

	public void setExecuteTimestamp(Timestamp executeTimestamp) {
		this.executeTimestamp = executeTimestamp;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public String getExceptionDateTime() {
		return exceptionDateTime;
	}

	public void setExceptionDateTime(String exceptionDateTime) {
		this.exceptionDateTime = exceptionDateTime;
	}

	public String getExceptionId() {
		return exceptionId;
	}

	public void setExceptionId(String exceptionId) {
		this.exceptionId = exceptionId;
	}

	public Timestamp getFromScheduledDateTime() {
		return fromScheduledDateTime;
	}

	public void setFromScheduledDateTime(Timestamp fromScheduledDateTime) {
		this.fromScheduledDateTime = fromScheduledDateTime;
	}

	public Timestamp getToScheduledDateTime() {
		return toScheduledDateTime;
	}

	public void setToScheduledDateTime(Timestamp toScheduledDateTime) {
		this.toScheduledDateTime = toScheduledDateTime;
	}
}
