/*
 * Describes the client of a single interface test as a Connector with fixed values. It keeps the
 * id, client socket address and port, and instance id given to the constructor. It reports status
 * Normal, and every session and thread counter and every warning flag is a constant zero or false.
 */
package com.quaredex.igate.connector.testing;

import com.quaredex.igate.connector.Connector;

import java.io.Serializable;

/**
 * InterfaceTest를 위해 연결된 클라이언트를 표현한 {@link Connector} 구현체
 * 
 */
public class TestingConnector implements Connector, Serializable {
	private static final long serialVersionUID = 5556606661136836993L;
	/**
	 * Final and set only in the constructor, like the other three fields, so the connector never
	 * changes after it is built.
	 */
	private final String id;
	private final String socketAddress;
	private final String iGateInstanceId;
	private final int socketPort;

	/**
	 * 생성자
	 * 
	 * @param id
	 * @param socketAddress
	 * @param socketPort
	 * @param iGateInstanceId
	 */
	public TestingConnector(String id, String socketAddress, int socketPort, String iGateInstanceId) {
		this.id = id;
		this.socketAddress = socketAddress;
		this.socketPort = socketPort;
		this.iGateInstanceId = iGateInstanceId;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getSocketAddress() {
		return socketAddress;
	}

	public int getSocketPort() {
		return socketPort;
	}

	/**
	 * Unconditional, so monitoring code always sees a healthy connector, whatever the counters
	 * below report.
	 */
	@Override
	public Status getStatus() {
		return Status.Normal;
	}

	@Override
	public String getIGateInstanceId() {
		return iGateInstanceId;
	}

	/**
	 * Zero because nothing here counts sessions; the other counters and flags down to
	 * isIdleWarning are constant in the same way.
	 */
	@Override
	public int getSessionInuse() {
		return 0;
	}

	public int getSessionCount() {
		return 0;
	}

	public int getSessionWait() {
		return 0;
	}

	public int getSessionMaxCount() {
		return 0;
	}

	public int getSessionMaxWait() {
		return 0;
	}

	public boolean isSessionInuseWarning() {
		return false;
	}

	public boolean isSessionCountWarning() {
		return false;
	}

	public boolean isSessionWaitWarning() {
		return false;
	}

	public int getThreadInuse() {
		return 0;
	}

	public int getThreadCount() {
		return 0;
	}

	public int getThreadMax() {
		return 0;
	}

	public boolean isThreadInuseWarning() {
		return false;
	}

	public boolean isThreadCountWarning() {
		return false;
	}

	public boolean isIdleWarning() {
		return false;
	}

}
