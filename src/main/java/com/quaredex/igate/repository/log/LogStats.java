/*
 * JPA entity for one per-minute row of IGT_LOG_STATS, keyed by an embedded LogStatsPK, with
 * counters for requests, outcomes, response times, file sizes, messages and database rows. Two
 * named bulk queries, referred to by the string constants, delete all rows of one minute and
 * instance and overwrite a row's three response figures. As bulk JPQL statements they bypass the
 * persistence context, so entities already loaded for those rows keep their old values until
 * refreshed or cleared. Fields marked transient carry screen search input and a derived row count
 * and never reach the table.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

/**
 * Per-minute traffic statistics of one adapter and interface or service, built by iLogger from
 * the trace log. Times and sizes are in milliseconds and bytes.
 */
@Entity
@Table(name = "IGT_LOG_STATS")
@Proxy(lazy = false)
@NamedQuery(name = LogStats.DELETE_MINUTES, query = "DELETE FROM LogStats WHERE pk.logDateTime=:logDateTime AND pk.logInstanceId=:logInstanceId")
@NamedQuery(name = LogStats.UPDATE_RESPONSE, query = "UPDATE LogStats SET responseCount=:responseCount, responseTotal=:responseTotal, responseMax=:responseMax WHERE pk=:pk")
public class LogStats implements Serializable {

	/**
	 * Fixed so serialized instances stay compatible across recompiles while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/** Deletes the rows of one minute ("yyyy-MM-dd HH:mm") of one logging instance. */
	public static final String DELETE_MINUTES = "logStats.delete.minutes";

	/** Sets the response figures of one row. */
	public static final String UPDATE_RESPONSE = "logStats.update.response";

	/**
	 * Key of the row; the delete query matches only its logDateTime and logInstanceId parts, and
	 * the update query matches the whole key.
	 */
	@EmbeddedId
	private LogStatsPK pk;

	/**
	 * Counters are primitive longs, so a row built without setting one stores 0, never null.
	 */
	@Column(name = "REQUEST_COUNT")
	private long requestCount;

	@Column(name = "SUCCESS_COUNT")
	private long successCount;

	/**
	 * Exception and timeout counts are stored separately, and nothing here ties them to
	 * requestCount, so their sum need not equal it.
	 */
	@Column(name = "EXCEPTION_COUNT")
	private long exceptionCount;

	@Column(name = "TIMEOUT_COUNT")
	private long timeoutCount;

	/**
	 * Response count, total and max are the only figures the update query replaces, and it sets
	 * them to the bound values rather than adding to them, so any merging has to happen before the
	 * call.
	 */
	@Column(name = "RESPONSE_COUNT")
	private long responseCount;

	@Column(name = "RESPONSE_TOTAL")
	private long responseTotal;

	@Column(name = "RESPONSE_MAX")
	private long responseMax;

	@Column(name = "FILE_SIZE_TOTAL")
	private long fileSizeTotal;

	@Column(name = "FILE_SIZE_MAX")
	private long fileSizeMax;

	@Column(name = "MESSAGE_SUCCESS_COUNT")
	private long messageSuccessCount;

	@Column(name = "MESSAGE_EXCEPTION_COUNT")
	private long messageExceptionCount;

	@Column(name = "DB_SUCCESS_ROW_COUNT")
	private long dbSuccessRowCount;

	/**
	 * Together with dbSuccessRowCount this yields dbRequestRowCount; for example, 95 success rows
	 * and 5 exception rows make 100.
	 */
	@Column(name = "DB_EXCEPTION_ROW_COUNT")
	private long dbExceptionRowCount;

	/** Success plus exception rows, worked out for the screens only. */
	@Transient
	private long dbRequestRowCount;

	/** Search range and unit ("D" day, "H" hour, "M" minute) of the screens; not stored. */
	@Transient
	private Timestamp fromDateTime;

	/**
	 * End of the screens' search range; it is transient like fromDateTime, so setting it never
	 * changes a saved row.
	 */
	@Transient
	private Timestamp toDateTime;

	/**
	 * Meant to hold one of the unit letters listed above; nothing in this class checks the value.
	 */
	@Transient
	private String searchType;

	public LogStatsPK getPk() {
		return pk;
	}

	public void setPk(LogStatsPK pk) {
		this.pk = pk;
	}

	public long getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(long requestCount) {
		this.requestCount = requestCount;
	}

	public long getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(long successCount) {
		this.successCount = successCount;
	}

	public long getExceptionCount() {
		return exceptionCount;
	}

	public void setExceptionCount(long exceptionCount) {
		this.exceptionCount = exceptionCount;
	}

	public long getTimeoutCount() {
		return timeoutCount;
	}

	public void setTimeoutCount(long timeoutCount) {
		this.timeoutCount = timeoutCount;
	}

	public long getResponseCount() {
		return responseCount;
	}

	public void setResponseCount(long responseCount) {
		this.responseCount = responseCount;
	}

	public long getResponseTotal() {
		return responseTotal;
	}

	public void setResponseTotal(long responseTotal) {
		this.responseTotal = responseTotal;
	}

	public long getResponseMax() {
		return responseMax;
	}

	public void setResponseMax(long responseMax) {
		this.responseMax = responseMax;
	}

	public long getFileSizeTotal() {
		return fileSizeTotal;
	}

	public void setFileSizeTotal(long fileSizeTotal) {
		this.fileSizeTotal = fileSizeTotal;
	}

	public long getFileSizeMax() {
		return fileSizeMax;
	}

	public void setFileSizeMax(long fileSizeMax) {
		this.fileSizeMax = fileSizeMax;
	}

	public long getMessageSuccessCount() {
		return messageSuccessCount;
	}

	public void setMessageSuccessCount(long messageSuccessCount) {
		this.messageSuccessCount = messageSuccessCount;
	}

	public long getMessageExceptionCount() {
		return messageExceptionCount;
	}

	public void setMessageExceptionCount(long messageExceptionCount) {
		this.messageExceptionCount = messageExceptionCount;
	}

	public long getDbSuccessRowCount() {
		return dbSuccessRowCount;
	}

	public void setDbSuccessRowCount(long dbSuccessRowCount) {
		this.dbSuccessRowCount = dbSuccessRowCount;
	}

	public long getDbExceptionRowCount() {
		return dbExceptionRowCount;
	}

	public void setDbExceptionRowCount(long dbExceptionRowCount) {
		this.dbExceptionRowCount = dbExceptionRowCount;
	}

	public long getDbRequestRowCount() {
		return dbRequestRowCount;
	}

	public void setDbRequestRowCount(long dbRequestRowCount) {
		this.dbRequestRowCount = dbRequestRowCount;
	}

	public Timestamp getFromDateTime() {
		return fromDateTime;
	}

	public void setFromDateTime(Timestamp fromDateTime) {
		this.fromDateTime = fromDateTime;
	}

	public Timestamp getToDateTime() {
		return toDateTime;
	}

	public void setToDateTime(Timestamp toDateTime) {
		this.toDateTime = toDateTime;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}
}
