/*
 * Session for one interface test that only carries a response back. writeResponse stores the
 * response data and wakes any thread blocked in waitReply, and the servlet then reads it through
 * getReply. Reading and request-writing methods throw UnsupportedOperationException, release and
 * setAdapter do nothing, and properties live in a per-session map. The reply and replied fields
 * are written under the session's own monitor.
 */
package com.quaredex.igate.connector.testing;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.session.Session;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * iGate의 테스팅을 위해 임시로 생성되는 {@link Session} 구현체
 * 
 */
public class TestingSession implements Session, Serializable {
	private static final long serialVersionUID = 7593685637480201227L;
	private final Connector connector;
	private final String id;
	private final String remoteAddr;
	/**
	 * A plain HashMap with no locking, owned by this one session.
	 */
	private final HashMap<String, Object> propertyMap = new HashMap<>();
	private Object reply;
	/**
	 * Lets waitReply skip waiting when the response was written before it was called, so an early
	 * notifyAll is not missed.
	 */
	private boolean replied = false;

	/**
	 * 생성자
	 * 
	 * @param connector
	 * @param id
	 * @param remoteAddr
	 */
	public TestingSession(Connector connector, String id, String remoteAddr) {
		super();
		this.connector = connector;
		this.id = id;
		this.remoteAddr = remoteAddr;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Connector getConnector() {
		return connector;
	}

	@Override
	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setAdapter(Adapter adapter) {
	}

	public Object getProperty(String key) {
		return propertyMap.get(key);
	}

	public void setProperty(String key, Object value) {
		propertyMap.put(key, value);
	}

	public Object removeProperty(String key) {
		return propertyMap.remove(key);
	}

	@Override
	public void readRequest(AdapterParameter param) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeResponse(AdapterParameter adapterParameter) throws IGateConnectorException {
		// The timestamps are taken outside the lock. Only reply and replied change under it.
		adapterParameter.setResponseStartTimestamp(new Date());
		// Both fields are set and waiters notified under the same monitor that waitReply holds, so
		// a waiter sees the reply once it wakes.
		synchronized (this) {
			this.reply = adapterParameter.getResponseData();
			this.replied = true;
			notifyAll();
		}
		adapterParameter.setResponseEndTimestamp(new Date());
	}

	public void writeRequest(AdapterParameter param, long timeout) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void readResponse(AdapterParameter param, long timeout) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public IGateConnectorException makeIGateConnectorException(Throwable th, boolean isReading, boolean isTimeouted) {
		// Returns null instead of building an exception for the caller.
		return null;
	}

	@Override
	public void release() {
	}

	/**
	 * writeResponse로 설정된 응답메시지를 반환
	 * 
	 * @return 응답메시지
	 */
	public Object getReply() {
		return reply;
	}

	/**
	 * InterfaceTest시에만 사용, 응답이 설정될때 까지 기다린다.
	 * 
	 * @throws InterruptedException
	 */
	public void waitReply() throws InterruptedException {
		synchronized (this) {
			// Waits once, for at most 10000 ms. It returns on notify or timeout, and the caller
			// then reads getReply, which stays null if nothing was written.
			if (!replied)
				wait(10000L);
		}
	}

}
