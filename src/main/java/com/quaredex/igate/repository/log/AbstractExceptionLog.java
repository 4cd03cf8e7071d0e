/*
 * Holds the fields of one exception log record as a JPA mapped superclass, so each subclass that
 * is an entity inherits these column mappings and the embedded key. The row is identified by an
 * ExceptionLogPK, the same key type ExceptionManager returns when it handles a throwable. The id
 * columns tie the exception to its instance, transaction, message, interface, service, adapter,
 * connector and activity, while the text and stack go to large text columns.
 */
package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * (Abstract) ExceptionLog
 */
@MappedSuperclass
public abstract class AbstractExceptionLog implements Serializable {
	
	private static final long serialVersionUID = 210103818255529750L;

	/**
	 * Composite key embedded in place of a single id column; its own fields supply the key
	 * columns, and with no generator it must be set before the row is persisted.
	 */
	@EmbeddedId
	private ExceptionLogPK pk;

	/**
	 * Each id column below carries FieldRestriction with unformalize 'B'; the where letter is 'I'
	 * here and on most others, but 'k' on transactionId and absent on messageId.
	 */
	@Column(name = "EXCEPTION_CODE")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String exceptionCode;

	@Column(name = "INSTANCE_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String instanceId;

	@Column(name = "TRANSACTION_ID")
	@FieldRestriction(unformalize = 'B', where = 'k')
	private String transactionId;

	@Column(name = "MESSAGE_ID")
	@FieldRestriction(unformalize = 'B')
	private String messageId;

	@Column(name = "INTERFACE_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String interfaceId;

	@Column(name = "SERVICE_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String serviceId;

	@Column(name = "ADAPTER_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String adapterId;
	
	@Column(name = "CONNECTOR_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String connectorId;
	
	@Column(name = "ACTIVITY_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String activityId;

	/**
	 * MaterializedClobType lets Hibernate read and write the CLOB column as a plain String, so the
	 * whole text is loaded into memory with the row.
	 */
	@Lob
	@Type(type="org.hibernate.type.MaterializedClobType")
	@Column(name = "EXCEPTION_TEXT")
	private String exceptionText;

	/**
	 * Same CLOB-to-String mapping as exceptionText, used for the stack trace text.
	 */
	@Lob
	@Type(type="org.hibernate.type.MaterializedClobType")
	@Column(name = "EXCEPTION_STACK")
	private String exceptionStack;
	
	/**
	 * Hibernate neither stores nor loads this field, so it is null on every entity read back;
	 * together with toExceptionDateTime it gives a time span kept only on the object.
	 */
	@Transient
	private Timestamp fromExceptionDateTime;
	
	@Transient
	private Timestamp toExceptionDateTime;

	public ExceptionLogPK getPk() {
		return pk;
	}

	public void setPk(ExceptionLogPK pk) {
		this.pk = pk;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}

	public void setExceptionCode(String exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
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

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getExceptionText() {
		return exceptionText;
	}

	public void setExceptionText(String exceptionText) {
		this.exceptionText = exceptionText;
	}

	public String getExceptionStack() {
		return exceptionStack;
	}

	public void setExceptionStack(String exceptionStack) {
		this.exceptionStack = exceptionStack;
	}
	
	public Timestamp getFromExceptionDateTime() {
		return fromExceptionDateTime;
	}

	public void setFromExceptionDateTime(Timestamp fromExceptionDateTime) {
		this.fromExceptionDateTime = fromExceptionDateTime;
	}

	public Timestamp getToExceptionDateTime() {
		return toExceptionDateTime;
	}

	public void setToExceptionDateTime(Timestamp toExceptionDateTime) {
		this.toExceptionDateTime = toExceptionDateTime;
	}
	
}
