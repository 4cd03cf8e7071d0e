/*
 * Maps one row of the IGT_BATCH_LOG table, recording a batch run's identity, file and table
 * progress, failure details, and scheduled, start and end times, keyed by LogPK. It uses default
 * Java serialization instead of the hand-written format of the trace-log base class, and it does
 * not extend that class. Its one named query counts the rows that match a transaction, log code
 * and interface service, and callers refer to that query through the SELECT_FAIL constant.
 */
package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;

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
 * With lazy proxies disabled, Hibernate loads this entity as a real BatchLog instance instead of a
 * deferred proxy subclass. The caller must bind the query's parameters transactionId, logCode and
 * interfaceServiceId. The property names in the query must match the fields below, so renaming a
 * field means editing the query string too.
 */
@Entity
@Table(name = "IGT_BATCH_LOG")
@Proxy(lazy = false)
@NamedQuery(name = BatchLog.SELECT_FAIL, query = ("SELECT count(*) FROM BatchLog"
		+ " WHERE transactionId=:transactionId AND logCode=:logCode AND interfaceServiceId=:interfaceServiceId"))
public class BatchLog implements Serializable {

	private static final long serialVersionUID = 5956635445297047505L;

	/**
	 * These are one-letter string codes offered to callers. No setter here checks that a value is
	 * one of them, so any string is accepted.
	 */
	public static final String MODE_RECV = "R";
	public static final String MODE_SEND = "S";
	public static final String STATUS_BEGIN = "B";
	public static final String STATUS_ACTIVE = "A";
	public static final String STATUS_END = "E";
	public static final String STATUS_FAIL = "F";

	/**
	 * The query is registered under this name, and the annotation above reads the same constant,
	 * so the two cannot drift apart.
	 */
	public static final String SELECT_FAIL = "batchLog.select.fail";

	/**
	 * The key type is the same LogPK used by the trace logs, so its columns come from that class's
	 * own mapping.
	 */
	@EmbeddedId
	private LogPK pk;

	@Column(name = "TRANSACTION_ID")
	@FieldRestriction(unformalize = 'B', where = 'E')
	private String transactionId;

	@Column(name = "LOG_CODE")
	@FieldRestriction(unformalize = 'B', where = 'E')
	private String logCode;

	@Column(name = "INSTANCE_ID")
	@FieldRestriction(unformalize = 'B', where = 'E')
	private String instanceId;

	@Column(name = "ADAPTER_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String adapterId;

	@Column(name = "CONNECTOR_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String connectorId;

	@Column(name = "SESSION_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String sessionId;

	@Column(name = "REMOTE_ADDR")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String remoteAddr;

	@Column(name = "INTERFACE_SERVICE_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String interfaceServiceId;

	@Column(name = "FILE_DATE")
	@FieldRestriction(where = 'E')
	private String fileDate;

	@Column(name = "FILE_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String fileName;

	/**
	 * fileSequence is an int while tableSequence is a long, so file progress tops out at
	 * 2147483647 while table progress can go far higher.
	 */
	@Column(name = "FILE_SEQUENCE")
	private int fileSequence;

	@Column(name = "TABLE_LAST_KEY")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String tableLastKey;

	@Column(name = "TABLE_SEQUENCE")
	private long tableSequence;

	@Column(name = "EXCEPTION_CODE")
	private String exceptionCode;

	@Column(name = "EXCEPTION_MESSAGE")
	private String exceptionMessage;

	@Column(name = "SCHEDULED_TIMESTAMP")
	private Timestamp scheduledTimestamp;

	@Column(name = "START_TIMESTAMP")
	private Timestamp startTimestamp;

	@Column(name = "END_TIMESTAMP")
	private Timestamp endTimestamp;

	@Transient
	private transient Timestamp fromLogDateTime;

	@Transient
	private transient Timestamp toLogDateTime;

	public LogPK getPk() {
		return pk;
	}

	public void setPk(LogPK pk) {
		this.pk = pk;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getLogCode() {
		return logCode;
	}

	public void setLogCode(String logCode) {
		this.logCode = logCode;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getInterfaceServiceId() {
		return interfaceServiceId;
	}

	public void setInterfaceServiceId(String interfaceServiceId) {
		this.interfaceServiceId = interfaceServiceId;
	}

	public String getFileDate() {
		return fileDate;
	}

	public void setFileDate(String fileDate) {
		this.fileDate = fileDate;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileSequence() {
		return fileSequence;
	}

	public void setFileSequence(int fileSequence) {
		this.fileSequence = fileSequence;
	}

	public String getTableLastKey() {
		return tableLastKey;
	}

	public void setTableLastKey(String tableLastKey) {
		this.tableLastKey = tableLastKey;
	}

	/**
	 * The table sequence this batch reached (the table context's deferredSequence).
	 */
	public void setTableSequence(long tableSequence) {
		this.tableSequence = tableSequence;
	}

	public long getTableSequence() {
		return tableSequence;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}

	public void setExceptionCode(String exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public Timestamp getScheduledTimestamp() {
		return scheduledTimestamp;
	}

	public void setScheduledTimestamp(Timestamp scheduledTimestamp) {
		this.scheduledTimestamp = scheduledTimestamp;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public Timestamp getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(Timestamp endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public Timestamp getFromLogDateTime() {
		return fromLogDateTime;
	}

	public void setFromLogDateTime(Timestamp fromLogDateTime) {
		this.fromLogDateTime = fromLogDateTime;
	}

	public Timestamp getToLogDateTime() {
		return toLogDateTime;
	}

	public void setToLogDateTime(Timestamp toLogDateTime) {
		this.toLogDateTime = toLogDateTime;
	}

}
