/*
 * Maps one row of IGT_DATA_TRANSACTION_LOG to a Hibernate entity recording a data transaction: the
 * interface and adapter involved, a one-letter status, and the start and end times of its
 * transaction, reception and send phases. Identity comes from the embedded composite key object.
 * Every other column is a plain string behind a getter and setter pair with no checks, so callers
 * decide which values and formats are written. Each non-key column also carries a FieldRestriction
 * marker from the imanager repository package.
 */
package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * Lazy proxying is turned off, so Hibernate hands out real DataTransactionLog instances instead of
 * proxy subclasses when a row is fetched by reference.
 */
@Entity
@Table(name = "IGT_DATA_TRANSACTION_LOG")
@Proxy(lazy = false)
public class DataTransactionLog implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Status codes stored in the STATUS column. setStatus does not check values against these
	 * codes, so any other string is persisted as given.
	 */
	public final static String STATUS_READY = "R";

	public final static String STATUS_ACTIVE = "A";

	public final static String STATUS_DONE = "D";

	public final static String STATUS_ERROR = "E";
	
	/**
	 * The composite primary key is held in a separate embeddable object whose fields map to
	 * columns of this same table. It is not generated, so it must be set before the row is
	 * persisted.
	 */
	@EmbeddedId
	private DataTransactionLogPK pk;
	
	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "INTERFACE_ID")
	private String interfaceId;
	
	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "ADAPTER_ID")
	private String adapterId;

	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "STATUS")
	private String status;
	
	/**
	 * This is the only column marked with where = 'E'; every other restricted column here uses
	 * 'I'.
	 */
	@FieldRestriction(unformalize = 'B', where = 'E')
	@Column(name = "INSTANCE_ID")
	private String instanceId;

	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "SAF_ID")
	private String safId;

	/**
	 * All six time columns are stored as text, so sorting or comparing them depends on whatever
	 * format callers write.
	 */
	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "TRANSACTION_START_TIME")
	private String transactionStartTime;

	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "RECEPTION_START_TIME")
	private String receptionStartTime;
	
	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "RECEPTION_END_TIME")
	private String receptionEndTime;

	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "SEND_START_TIME")
	private String sendStartTime;

	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "SEND_END_TIME")
	private String sendEndTime;

	@FieldRestriction(unformalize = 'B', where = 'I')
	@Column(name = "TRANSACTION_END_TIME")
	private String transactionEndTime;
	
	public DataTransactionLogPK getPk() {
		return pk;
	}

	public void setPk(DataTransactionLogPK pk) {
		this.pk = pk;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getSafId() {
		return safId;
	}

	public void setSafId(String safId) {
		this.safId = safId;
	}

	public String getTransactionStartTime() {
		return transactionStartTime;
	}

	public void setTransactionStartTime(String transactionStartTime) {
		this.transactionStartTime = transactionStartTime;
	}

	public String getReceptionStartTime() {
		return receptionStartTime;
	}

	public void setReceptionStartTime(String receptionStartTime) {
		this.receptionStartTime = receptionStartTime;
	}

	public String getReceptionEndTime() {
		return receptionEndTime;
	}

	public void setReceptionEndTime(String receptionEndTime) {
		this.receptionEndTime = receptionEndTime;
	}

	public String getSendStartTime() {
		return sendStartTime;
	}

	public void setSendStartTime(String sendStartTime) {
		this.sendStartTime = sendStartTime;
	}

	public String getSendEndTime() {
		return sendEndTime;
	}

	public void setSendEndTime(String sendEndTime) {
		this.sendEndTime = sendEndTime;
	}

	public String getTransactionEndTime() {
		return transactionEndTime;
	}

	public void setTransactionEndTime(String transactionEndTime) {
		this.transactionEndTime = transactionEndTime;
	}
	
}
