/*
 * Maps one message entry of the IGT_DB_QUEUE table: the message and its context as byte arrays, a
 * priority, a one-character status and delivery bookkeeping. The four named queries change or
 * count rows in bulk by status. They write the status letters as literals equal to the STATUS_
 * constants, so changing a constant without also changing the queries splits the two apart.
 */
package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "IGT_DB_QUEUE")
@Proxy(lazy = false)
@NamedQueries({
		// UPDATE_READY sets to 'R' the 'A' rows of one adapter that carry the given instanceId.
		// UPDATE_STATUS sets the status and instanceId of one row. UPDATE_DELIVERY marks one row
		// 'E' and stores the delivery count the caller passes in, so the query does not increment
		// it. SELECT_COUNT counts the adapter's rows in 'R' or 'E'.
		@NamedQuery(name = DbQueue.UPDATE_READY, query = ("UPDATE DbQueue SET status='R'"
				+ " WHERE pk.adapterId=:adapterId AND status='A' AND instanceId=:instanceId")),
		@NamedQuery(name = DbQueue.UPDATE_STATUS, query = ("UPDATE DbQueue SET status=:status, instanceId=:instanceId WHERE pk=:pk")),
		@NamedQuery(name = DbQueue.UPDATE_DELIVERY, query = ("UPDATE DbQueue SET status='E', lastDeliveryTimestamp=:lastDeliveryTimestamp,"
				+ " deliveryCount=:deliveryCount WHERE pk=:pk")),
		@NamedQuery(name = DbQueue.SELECT_COUNT, query = ("SELECT COUNT(*) FROM DbQueue WHERE pk.adapterId=:adapterId AND status IN ('R','E')")) })
public class DbQueue implements Serializable {

	private static final long serialVersionUID = 6950052207187406030L;

	public static final char STATUS_READY = 'R';
	public static final char STATUS_ACTIVE = 'A';
	public static final char STATUS_DONE = 'D';
	public static final char STATUS_ERROR = 'E';

	public static final String UPDATE_READY = "dbQueue.update.ready";
	public static final String UPDATE_STATUS = "dbQueue.update.status";
	public static final String UPDATE_DELIVERY = "dbQueue.update.delivery";
	public static final String SELECT_COUNT = "dbQueue.select.count";

	@EmbeddedId
	private DbQueuePK pk;

	// Stored as a BLOB but loaded fully into a byte array. The getters hand out this array itself,
	// so a caller that changes its bytes changes the entity.
	@Lob
	@Type(type = "org.hibernate.type.MaterializedBlobType")
	@Column(name = "MESSAGE")
	private byte[] message;

	@Lob
	@Type(type = "org.hibernate.type.MaterializedBlobType")
	@Column(name = "CONTEXT")
	private byte[] context;

	@Column(name = "PRIORITY")
	private int priority;

	// Status is a primitive char, so an unset status is the zero char rather than null, and it
	// matches none of the STATUS_ values.
	@Column(name = "STATUS")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char status;

	@Column(name = "INSTANCE_ID")
	private String instanceId;

	@Column(name = "DELIVERY_COUNT")
	private int deliveryCount;

	@Column(name = "LAST_DELIVERY_TIMESTAMP")
	private Timestamp lastDeliveryTimestamp;

	public DbQueuePK getPk() {
		return pk;
	}

	public void setPk(DbQueuePK pk) {
		this.pk = pk;
	}

	public byte[] getMessage() {
		return message;
	}

	public void setMessage(byte[] message) {
		this.message = message;
	}

	public byte[] getContext() {
		return context;
	}

	public void setContext(byte[] context) {
		this.context = context;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public char getStatus() {
		return status;
	}

	public void setStatus(char status) {
		this.status = status;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public int getDeliveryCount() {
		return deliveryCount;
	}

	public void setDeliveryCount(int deliveryCount) {
		this.deliveryCount = deliveryCount;
	}

	public Timestamp getLastDeliveryTimestamp() {
		return lastDeliveryTimestamp;
	}

	public void setLastDeliveryTimestamp(Timestamp lastDeliveryTimestamp) {
		this.lastDeliveryTimestamp = lastDeliveryTimestamp;
	}

}
