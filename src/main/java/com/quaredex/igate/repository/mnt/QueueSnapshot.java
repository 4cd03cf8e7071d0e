/*
 * Records one reading of a queue on an instance: message and consumer counts with their maximums,
 * two warning flags, a mode char and a status. It has no derived values. writeExternal and
 * readExternal move the fields as a positional stream in one shared order.
 */
package com.quaredex.igate.repository.mnt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class QueueSnapshot implements Externalizable {
	
	/**
	 * Kept constant so the same class on other JVMs can read these streams; changing it makes
	 * existing serialized forms unreadable.
	 */
	private static final long serialVersionUID = -5421571015648322511L;

	private String snapshotDateTime;
	private String queueId;
	private String instanceId;
	private String status;
	private char queueMode;
	private char messageWarningYn;
	private char consumerWarningYn;
	private int messageCount;
	private int messageMax;
	private int consumerCount;
	private int consumerMax;

	public String getSnapshotDateTime() { return snapshotDateTime; }

	public void setSnapshotDateTime(String snapshotDateTime) { this.snapshotDateTime = snapshotDateTime; }

	public String getQueueId() { return queueId; }

	public void setQueueId(String queueId) { this.queueId = queueId; }

	public String getInstanceId() { return instanceId; }

	public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

	public String getStatus() { return status; }

	public void setStatus(String status) { this.status = status; }

	public char getQueueMode() { return queueMode; }

	public void setQueueMode(char queueMode) { this.queueMode = queueMode; }

	public char getMessageWarningYn() { return messageWarningYn; }

	public void setMessageWarningYn(char messageWarningYn) { this.messageWarningYn = messageWarningYn; }

	public char getConsumerWarningYn() { return consumerWarningYn; }

	public void setConsumerWarningYn(char consumerWarningYn) { this.consumerWarningYn = consumerWarningYn; }

	public int getMessageCount() { return messageCount; }

	public void setMessageCount(int messageCount) { this.messageCount = messageCount; }

	public int getMessageMax() { return messageMax; }

	public void setMessageMax(int messageMax) { this.messageMax = messageMax; }

	public int getConsumerCount() { return consumerCount; }

	public void setConsumerCount(int consumerCount) { this.consumerCount = consumerCount; }

	public int getConsumerMax() { return consumerMax; }

	public void setConsumerMax(int consumerMax) { this.consumerMax = consumerMax; }

	/**
	 * Writes four strings, then three chars, then four ints. readExternal depends on exactly this
	 * sequence, so a new field must be added to both methods at the same position.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Each writeUTF throws NullPointerException on null, so snapshotDateTime, queueId,
		// instanceId and status must be set before the object is serialized.
		out.writeUTF(snapshotDateTime);
		out.writeUTF(queueId);
		out.writeUTF(instanceId);
		out.writeUTF(status);
		out.writeChar(queueMode);
		out.writeChar(messageWarningYn);
		out.writeChar(consumerWarningYn);
		out.writeInt(messageCount);
		out.writeInt(messageMax);
		out.writeInt(consumerCount);
		out.writeInt(consumerMax);
	}

	/**
	 * Reads values back purely by position. If the stream was written in a different field order,
	 * values land in the wrong fields without any error, and a short stream raises EOFException.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.snapshotDateTime = in.readUTF();
		this.queueId = in.readUTF();
		this.instanceId = in.readUTF();
		this.status = in.readUTF();
		this.queueMode = in.readChar();
		this.messageWarningYn = in.readChar();
		this.consumerWarningYn = in.readChar();
		this.messageCount = in.readInt();
		this.messageMax = in.readInt();
		this.consumerCount = in.readInt();
		this.consumerMax = in.readInt();
	}

}
