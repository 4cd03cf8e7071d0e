/*
 * Holds one point-in-time reading of a connector on an instance: session and thread counts and
 * their limits, Y/N-style warning flags, and a socket address and port. It travels between JVMs
 * through Externalizable, whose writeExternal and readExternal must stay in lockstep field by
 * field. It also exposes a derived thread-wait count to Jackson.
 */
package com.quaredex.igate.repository.mnt;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ConnectorSnapshot implements Externalizable {

	/**
	 * Kept fixed so a stream written on one JVM is accepted by another that loads the same class;
	 * changing it makes existing streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 2877892781424044317L;

	private String snapshotDateTime;
	private String connectorId;
	private String instanceId;
	private String adapterId;
	private String status;

	/**
	 * Each warning flag is a single char and travels as a two-byte writeChar value in the external
	 * form.
	 */
	private char sessionInuseWarningYn;
	private char sessionCountWarningYn;
	private char sessionWaitWarningYn;
	private char threadInuseWarningYn;
	private char threadCountWarningYn;
	private char idleWarningYn;

	private int sessionInuse;
	private int sessionCount;
	private int sessionWait;
	private int sessionMaxCount;
	private int sessionMaxWait;
	private int threadInuse;
	private int threadCount;
	private int threadMax;
	
	private String socketAddress;
	private int socketPort;
	
	private String connectorName;
	
	private char requestDirection;

	public String getSnapshotDateTime() { return snapshotDateTime; }

	public void setSnapshotDateTime(String snapshotDateTime) { this.snapshotDateTime = snapshotDateTime; }

	public String getConnectorId() { return connectorId; }

	public void setConnectorId(String connectorId) { this.connectorId = connectorId; }

	public String getInstanceId() { return instanceId; }

	public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

	public String getAdapterId() { return adapterId; }

	public void setAdapterId(String adapterId) { this.adapterId = adapterId; }

	public String getStatus() { return status; }

	public void setStatus(String status) { this.status = status; }

	public char getSessionInuseWarningYn() { return sessionInuseWarningYn; }

	public void setSessionInuseWarningYn(char sessionInuseWarningYn) { this.sessionInuseWarningYn = sessionInuseWarningYn; }

	public char getSessionCountWarningYn() { return sessionCountWarningYn; }

	public void setSessionCountWarningYn(char sessionCountWarningYn) { this.sessionCountWarningYn = sessionCountWarningYn; }

	public char getSessionWaitWarningYn() { return sessionWaitWarningYn; }

	public void setSessionWaitWarningYn(char sessionWaitWarningYn) { this.sessionWaitWarningYn = sessionWaitWarningYn; }

	public char getThreadInuseWarningYn() { return threadInuseWarningYn; }

	public void setThreadInuseWarningYn(char threadInuseWarningYn) { this.threadInuseWarningYn = threadInuseWarningYn; }

	public char getThreadCountWarningYn() { return threadCountWarningYn; }

	public void setThreadCountWarningYn(char threadCountWarningYn) { this.threadCountWarningYn = threadCountWarningYn; }

	public char getIdleWarningYn() { return idleWarningYn; }

	public void setIdleWarningYn(char idleWarningYn) { this.idleWarningYn = idleWarningYn; }

	public int getSessionInuse() { return sessionInuse; }

	public void setSessionInuse(int sessionInuse) { this.sessionInuse = sessionInuse; }

	public int getSessionCount() { return sessionCount; }

	public void setSessionCount(int sessionCount) { this.sessionCount = sessionCount; }

	public int getSessionWait() { return sessionWait; }

	public void setSessionWait(int sessionWait) { this.sessionWait = sessionWait; }

	public int getSessionMaxCount() { return sessionMaxCount; }

	public void setSessionMaxCount(int sessionMaxCount) { this.sessionMaxCount = sessionMaxCount; }

	public int getSessionMaxWait() { return sessionMaxWait; }

	public void setSessionMaxWait(int sessionMaxWait) { this.sessionMaxWait = sessionMaxWait; }

	public int getThreadInuse() { return threadInuse; }

	public void setThreadInuse(int threadInuse) { this.threadInuse = threadInuse; }

	public int getThreadCount() { return threadCount; }

	public void setThreadCount(int threadCount) { this.threadCount = threadCount; }

	public int getThreadMax() { return threadMax; }

	public void setThreadMax(int threadMax) { this.threadMax = threadMax; }

	public String getSocketAddress() { return socketAddress; }

	public void setSocketAddress(String socketAddress) { this.socketAddress = socketAddress; }

	public int getSocketPort() { return socketPort; }

	public void setSocketPort(int socketPort) { this.socketPort = socketPort; }

	public String getConnectorName() { return connectorName; }

	public void setConnectorName(String connectorName) { this.connectorName = connectorName; }

	public char getRequestDirection() { return requestDirection; }

	public void setRequestDirection(char requestDirection) { this.requestDirection = requestDirection; }

	@JsonGetter
	public int getThreadWait() {
		return getThreadCount() - getThreadInuse();
	}

	/**
	 * Writes a fixed sequence of strings, chars and ints with no field names or version marker, so
	 * the reader knows fields only by position; any field added, removed or reordered here must
	 * change readExternal the same way.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF throws NullPointerException on a null String, so snapshotDateTime, connectorId,
		// instanceId, adapterId, status, socketAddress and connectorName must be set before
		// writing. Each must also encode to at most 65535 bytes, or UTFDataFormatException is
		// thrown.
		out.writeUTF(snapshotDateTime);
		out.writeUTF(connectorId);
		out.writeUTF(instanceId);
		out.writeUTF(adapterId);
		out.writeUTF(status);
		out.writeChar(sessionInuseWarningYn);
		out.writeChar(sessionCountWarningYn);
		out.writeChar(sessionWaitWarningYn);
		// idleWarningYn is written before the two thread flags, not in declaration order;
		// readExternal reads in this same order, which keeps each value in its own field.
		out.writeChar(idleWarningYn);
		out.writeChar(threadInuseWarningYn);
		out.writeChar(threadCountWarningYn);
		out.writeInt(sessionInuse);
		out.writeInt(sessionCount);
		// sessionMaxCount comes before sessionWait, again following the read order rather than the
		// declaration order.
		out.writeInt(sessionMaxCount);
		out.writeInt(sessionWait);
		out.writeInt(sessionMaxWait);
		out.writeInt(threadInuse);
		out.writeInt(threadCount);
		out.writeInt(threadMax);
		out.writeUTF(socketAddress);
		out.writeInt(socketPort);
		out.writeUTF(connectorName);
	}

	/**
	 * Reads back exactly the sequence writeExternal produced. A stream that ends early raises
	 * EOFException, and a stream from a writer with a different order puts values into the wrong
	 * fields without any error.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.snapshotDateTime = in.readUTF();
		this.connectorId = in.readUTF();
		this.instanceId = in.readUTF();
		this.adapterId = in.readUTF();
		this.status = in.readUTF();
		this.sessionInuseWarningYn = in.readChar();
		this.sessionCountWarningYn = in.readChar();
		this.sessionWaitWarningYn = in.readChar();
		this.idleWarningYn = in.readChar();
		this.threadInuseWarningYn = in.readChar();
		this.threadCountWarningYn = in.readChar();
		this.sessionInuse = in.readInt();
		this.sessionCount = in.readInt();
		this.sessionMaxCount = in.readInt();
		this.sessionWait = in.readInt();
		this.sessionMaxWait = in.readInt();
		this.threadInuse = in.readInt();
		this.threadCount = in.readInt();
		this.threadMax = in.readInt();
		this.socketAddress = in.readUTF();
		this.socketPort = in.readInt();
		this.connectorName = in.readUTF();
	}

}
