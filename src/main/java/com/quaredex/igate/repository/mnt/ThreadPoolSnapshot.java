/*
 * Holds one reading of a thread pool on an instance: minimum and maximum, active and current
 * thread counts, a long idle-time value, and a status string. It serializes through a positional
 * Externalizable stream and adds a derived idle-thread count for Jackson. The nested Status enum
 * lists state names, but the status field is a plain String, and nothing here links the two.
 */
package com.quaredex.igate.repository.mnt;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ThreadPoolSnapshot implements Externalizable {
	
	private static final long serialVersionUID = 1897632748291724611L;
	
	public static enum Status {
		
		Normal,
		
		Warn,
		
		Shutdown,
		
		Terminating,
		
		Terminated,
		
		Fail

	}

	private String snapshotDateTime;
	private String threadPoolId;
	private String instanceId;
	private String status;
	private int threadMin;
	private int threadActive;
	private int threadCurrent;
	private int threadMax;
	private long threadIdleTime;

	public String getSnapshotDateTime() { return snapshotDateTime; }

	public void setSnapshotDateTime(String snapshotDateTime) { this.snapshotDateTime = snapshotDateTime; }

	public String getThreadPoolId() { return threadPoolId; }

	public void setThreadPoolId(String threadPoolId) { this.threadPoolId = threadPoolId; }

	public String getInstanceId() { return instanceId; }

	public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

	public String getStatus() { return status; }

	public void setStatus(String status) { this.status = status; }

	public int getThreadMin() { return threadMin; }

	public void setThreadMin(int threadMin) { this.threadMin = threadMin; }

	public int getThreadActive() { return threadActive; }

	public void setThreadActive(int threadActive) { this.threadActive = threadActive; }

	public int getThreadCurrent() { return threadCurrent; }

	public void setThreadCurrent(int threadCurrent) { this.threadCurrent = threadCurrent; }

	public int getThreadMax() { return threadMax; }

	public void setThreadMax(int threadMax) { this.threadMax = threadMax; }

	public long getThreadIdleTime() { return threadIdleTime; }

	public void setThreadIdleTime(long threadIdleTime) { this.threadIdleTime = threadIdleTime; }

	/**
	 * Number of threads not busy, computed on each call: threadCurrent minus threadActive, so 8
	 * and 5 give 3. It is a count unrelated to the long threadIdleTime, and it is not part of the
	 * external stream.
	 */
	@JsonGetter
	public int getThreadIdle() {
		return getThreadCurrent() - getThreadActive();
	}

	/**
	 * Writes four strings, then four ints, then one long, and readExternal reads the same
	 * sequence. The four strings must be non-null because writeUTF throws NullPointerException on
	 * null.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(snapshotDateTime);
		out.writeUTF(threadPoolId);
		out.writeUTF(instanceId);
		out.writeUTF(status);
		out.writeInt(threadMin);
		out.writeInt(threadActive);
		out.writeInt(threadCurrent);
		out.writeInt(threadMax);
		out.writeLong(threadIdleTime);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.snapshotDateTime = in.readUTF();
		this.threadPoolId = in.readUTF();
		this.instanceId = in.readUTF();
		this.status = in.readUTF();
		this.threadMin = in.readInt();
		this.threadActive = in.readInt();
		this.threadCurrent = in.readInt();
		this.threadMax = in.readInt();
		this.threadIdleTime = in.readLong();
	}

}
