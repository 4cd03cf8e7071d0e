/*
 * Holds one reading of an instance's CPU usage, heap, and two file areas as used and max values,
 * plus a status label. writeExternal and readExternal carry the raw numbers by position. The
 * @JsonGetter methods turn those numbers into percentages and an epoch-millisecond timestamp for
 * Jackson output.
 */
package com.quaredex.igate.repository.mnt;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;

public class InstanceSnapshot implements Externalizable {
	
	private static final long serialVersionUID = -5963305466561332563L;
	
	private String snapshotDateTime;
	private String instanceId;
	private int cpuUsage;

	private long heapUsed;
	private long heapMax;

	private long fileMainUsed;
	private long fileMainMax;

	private long fileQueueUsed;
	private long fileQueueMax;
	
	/**
	 * Starts as "Normal"; status is not in the external stream, so an instance filled by
	 * readExternal keeps this value whatever the writer held.
	 */
	private String status = "Normal";

	public String getSnapshotDateTime() { return snapshotDateTime; }

	public void setSnapshotDateTime(String snapshotDateTime) { this.snapshotDateTime = snapshotDateTime; }

	public String getInstanceId() { return instanceId; }

	public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

	public int getCpuUsage() { return cpuUsage; }

	public void setCpuUsage(int cpuUsage) { this.cpuUsage = cpuUsage; }

	public long getHeapUsed() { return heapUsed; }

	public void setHeapUsed(long heapUsed) { this.heapUsed = heapUsed; }

	public long getHeapMax() { return heapMax; }

	public void setHeapMax(long heapMax) { this.heapMax = heapMax; }

	public long getFileMainUsed() { return fileMainUsed; }

	public void setFileMainUsed(long fileMainUsed) { this.fileMainUsed = fileMainUsed; }

	public long getFileMainMax() { return fileMainMax; }

	public void setFileMainMax(long fileMainMax) { this.fileMainMax = fileMainMax; }

	public long getFileQueueUsed() { return fileQueueUsed; }

	public void setFileQueueUsed(long fileQueueUsed) { this.fileQueueUsed = fileQueueUsed; }

	public long getFileQueueMax() { return fileQueueMax; }

	public void setFileQueueMax(long fileQueueMax) { this.fileQueueMax = fileQueueMax; }

	public String getStatus() { return status; }

	public void setStatus(String status) { this.status = status; }

	/**
	 * Percent of heap in use, computed in double: heapUsed 256 and heapMax 1024 give 25.0. A
	 * heapMax of 0 yields NaN or Infinity instead of an exception.
	 */
	@JsonGetter
	public double getHeapUsage() {
		return ((double) getHeapUsed() / (double) getHeapMax()) * 100.0;
	}

	/**
	 * Same calculation for the main file area; getFileQueueUsage below repeats it for the queue
	 * area, with the same zero-max behavior.
	 */
	@JsonGetter
	public double getFileMainUsage() {
		return ((double) getFileMainUsed() / (double) getFileMainMax()) * 100.0;
	}

	@JsonGetter
	public double getFileQueueUsage() {
		return ((double) getFileQueueUsed() / (double) getFileQueueMax()) * 100.0;
	}
	
	/**
	 * Timestamp.valueOf expects snapshotDateTime as yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
	 * IllegalArgumentException otherwise. The text is read as local time in the JVM's default
	 * zone, so the same string gives different milliseconds on hosts in different zones.
	 */
	@JsonGetter
	public long getSnapshotTimeStampLong() {
		return Timestamp.valueOf(snapshotDateTime).getTime();
	}

	/**
	 * Fields go out in a fixed order with no names, and readExternal must mirror it. Both strings
	 * must be non-null because writeUTF throws NullPointerException on null.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(snapshotDateTime);
		out.writeUTF(instanceId);
		out.writeInt(cpuUsage);
		out.writeLong(heapUsed);
		out.writeLong(heapMax);
		out.writeLong(fileMainUsed);
		out.writeLong(fileMainMax);
		out.writeLong(fileQueueUsed);
		out.writeLong(fileQueueMax);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.snapshotDateTime = in.readUTF();
		this.instanceId = in.readUTF();
		this.cpuUsage = in.readInt();
		this.heapUsed = in.readLong();
		this.heapMax = in.readLong();
		this.fileMainUsed = in.readLong();
		this.fileMainMax = in.readLong();
		this.fileQueueUsed = in.readLong();
		this.fileQueueMax = in.readLong();
	}

}
