/*
 * Base for outbound sessions lent out by a SessionPool. A session is busy while writeThread holds
 * the borrowing thread, and idle when it is null. release acts only from that thread; it closes
 * the session first if it is marked closing, then returns it to the pool. check sends an optional
 * test request, reads and verifies the reply for synchronous tests, and marks the session closing
 * on failure. writeRequest and readResponse stamp the parameter and advance lastWrite and
 * lastRead, which the expiry checks compare with lastCheck.
 */
package com.quaredex.igate.session;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.util.ByteUtils;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;

import java.util.Arrays;
import java.util.Date;

public abstract class AbstractPooledSession extends AbstractSession {

	public enum CheckMode {
		Initial, System
	}

	protected final OutBoundConnector connector;

	protected final SessionPool sessionPool;

	protected long lastCheck;

	/**
	 * Starts as the constructing thread, so a new session is busy and owned by its creator until
	 * setIdle(true).
	 */
	private volatile Thread writeThread = Thread.currentThread();

	/**
	 * Nothing in this class clears it. Once set, release closes the session before returning it.
	 */
	private volatile boolean closing = false;

	protected AbstractPooledSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) {
		super(connector);
		// The inherited adapter is replaced only when the parameter carries one.
		if (null != adapterParameter && null != adapterParameter.getAdapter()) {
			adapter = adapterParameter.getAdapter();
		}
		this.connector = connector;
		this.sessionPool = sessionPool;
		this.lastCheck = System.currentTimeMillis();
	}

	@Override
	public Connector getConnector() {
		return connector;
	}

	public abstract boolean hasWriteAck();

	public final boolean isIdle() {
		return null == writeThread;
	}

	public void setIdle(boolean isIdle) {
		writeThread = isIdle ? null : Thread.currentThread();
	}

	public boolean isClosing() {
		return closing;
	}

	public void setClosing() {
		closing = true;
	}

	public abstract boolean isOpen();

	public boolean isTestCallExpired(long interval) {
		if (0L < interval) {
			// The interval is measured from lastCheck, or from lastRead when that is newer and the
			// pool does not force the interval. For example, with interval 30000, lastCheck 1000,
			// lastRead 5000 and no forcing, the test is due once now passes 35000.
			long last = sessionPool.isTestIntervalForce() || lastRead < lastCheck ? lastCheck : lastRead;
			if (last + interval < System.currentTimeMillis()) {
				return true;
			}
		}
		return false;
	}

	public boolean isIdleExpired(long interval) {
		if (0L < interval) {
			// Uses the latest of lastRead, lastWrite and lastCheck. For example, with read 2000,
			// write 4000, check 3000 and interval 10000, the session expires after 14000. An
			// interval of zero or less never expires.
			long last = lastRead > lastWrite ? lastRead : lastWrite;
			if ((last > lastCheck ? last : lastCheck) + interval < System.currentTimeMillis()) {
				return true;
			}
		}
		return false;
	}

	public boolean check(CheckMode checkMode, long timeout, long interval) throws IGateConnectorException {
		long curr = System.currentTimeMillis();
		// Only outbound connectors build a test request. A null parameter means no test is sent.
		AdapterParameter param = connector.isOutbound() ? generateTestAdapterParameter(curr) : null;
		if (null == param) {
			// With nothing to send, an inbound connector with a positive interval marks the
			// session closing. A closed socket throws. Otherwise the session is just stamped
			// checked. Every path here that does not throw returns false.
			if (0L < interval && connector.isInbound()) {
				if (logger.isWarnEnabled()) {
					MessageLog.warn(logger, "EGRT0102", "[EGRT0102] Too long idle session {1} of the connector {0}",
							connector.getId(), getId());
				}
				setClosing();
			} else if (!isOpen()) {
				throw new IGateConnectorException(connector, adapter, "WGSO0016",
						"[WGSO0016] The socket of the session {1} on the connector {0} is closed", connector.getId(),
						getId());
			} else {
				setChecked(checkMode);
			}
			return false;
		}
		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGRT0098", "[IGRT0098] checking the session {1} of the connector {0}",
					connector.getId(), getId());
		}
		try {
			// Synchronous tests read and verify the reply. Asynchronous ones read only when the
			// protocol sends a write acknowledgement, and they skip verification.
			boolean sync = connector.isSynchronousTest(checkMode);
			param.setResponseSync(sync);
			writeRequest(param, timeout);
			if (sync) {
				readResponse(param, timeout);
				verifyResponse(curr, param);
			} else if (hasWriteAck()) {
				readResponse(param, timeout);
			}
		} catch (Throwable th) {
			// Any failure, including a failed verification, marks the session closing so that its
			// next release closes it.
			setClosing();
			throw new IGateConnectorException(connector, adapter, th, "EGRT0099",
					"[EGRT0099] Fail to check the session {1} of the connector {0} : {2}", connector.getId(), getId(),
					th.getMessage());
		}
		setChecked(checkMode);
		return true;
	}

	public void writeRequest(AdapterParameter param, long timeout) throws Exception {
		long interval = sessionPool.getWriteInterval();
		// A negative interval turns throttling off. Otherwise the write waits until interval ms
		// have passed since lastWrite. For example, interval 200, lastWrite 1000 and now 1150
		// gives a 50 ms sleep.
		if (0L <= interval) {
			if (0L < (interval = lastWrite + (interval - System.currentTimeMillis()))) {
				try {
					Thread.sleep(interval);
				} catch (Throwable th) {
					// A failed or interrupted sleep is only logged, and the write goes ahead.
					if (logger.isWarnEnabled()) {
						logger.warn(th.getMessage(), th);
					}
				}
			}
		}
		try {
			param.setConnector(connector);
			param.setSession(this);
			param.setSessionId(getId());
			param.setRemoteAddr(getRemoteAddr());
			param.setRequestStartTimestamp(new Date());
			doWriteRequest(param, timeout);
			// lastWrite takes the start time and is set only if doWriteRequest returns normally.
			// The end timestamp is set either way.
			lastWrite = param.getRequestStartTimestamp().getTime();
		} finally {
			param.setRequestEndTimestamp(new Date());
		}
	}

	public void readResponse(AdapterParameter param, long timeout) throws Exception {
		try {
			param.setConnector(connector);
			param.setSession(this);
			param.setSessionId(getId());
			param.setRemoteAddr(getRemoteAddr());
			param.setResponseStartTimestamp(new Date());
			doReadResponse(param, timeout);
			// lastRead is updated only after a successful read, using the time the read started.
			lastRead = param.getResponseStartTimestamp().getTime();
		} finally {
			param.setResponseEndTimestamp(new Date());
		}
	}	
	
	@Override
	public void release() {
		// Only the borrowing thread can release. Calls from other threads, or on an idle session,
		// do nothing.
		if (isMine()) {
			if (closing) {
				try {
					close();
				} catch (Throwable th) {
					if (logger.isWarnEnabled()) {
						logger.warn(th.getMessage(), th);
					}
				}
			}
			sessionPool.releaseSession(this);
		}
	}

	public void setChecked(CheckMode checkMode) {
		lastCheck = System.currentTimeMillis();
		// The check time is also reported to the pool. checkMode is not used here.
		sessionPool.setChecked(lastCheck, true);
	}

	public void interrupt() {
		// An idle session has no owner, so nothing is interrupted.
		if (null != writeThread) {
			writeThread.interrupt();
		}
	}

	@Override
	public ValueObject toValueObject(ValueObject valueObject) {
		valueObject = super.toValueObject(valueObject);
		valueObject.put("idle", isIdle());
		valueObject.put("closing", isClosing());
		valueObject.put("readThreadName", getReadThreadName());
		valueObject.put("writeThreadName", getWriteThreadName());
		valueObject.put("lastRead", PatternUtils.dateFormatConverter.format(lastRead));
		valueObject.put("lastWrite", PatternUtils.dateFormatConverter.format(lastWrite));
		valueObject.put("lastCheck", PatternUtils.dateFormatConverter.format(lastCheck));
		return valueObject;
	}
	
	@Override
	protected void doReadRequest(AdapterParameter adapterParameter) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void doWriteResponse(AdapterParameter adapterParameter) throws Exception {
		throw new UnsupportedOperationException();
	}

	protected abstract void doWriteRequest(AdapterParameter adapterParameter, long timeout) throws Exception;

	protected abstract void doReadResponse(AdapterParameter adapterParameter, long timeout) throws Exception;

	protected final boolean isMine() {
		return null != writeThread && Thread.currentThread().equals(writeThread);
	}

	protected String getReadThreadName() {
		return null != writeThread ? writeThread.getName() : "";
	}
	
	protected final String getWriteThreadName() {
		return null != writeThread ? writeThread.getName() : "";
	}

	protected AdapterParameter generateTestAdapterParameter(long currentTimeMillis) throws IGateConnectorException {
		AdapterParameter adapterParameter = null;
		// session.test.request is a pattern expanded with the given time and encoded in the
		// adapter's charset.
		String pattern = connector.getProperty("session.test.request", (String) null);
		if (null != pattern) {
			adapterParameter = new AdapterParameter();
			try {
				adapterParameter.setRequestData(ByteUtils.generateData(PatternUtils.dateTimePattern(pattern, currentTimeMillis), adapter.getCharset()));
			} catch (Throwable th) {
				throw new IGateConnectorException(connector, adapter, th, "EGRT0103",
						"[EGRT0103] Invalid test''s request [{1}] on the connector {0}", connector.getId(),
						pattern);
			}
		}
		// Without that property, an empty parameter still goes to the adapter's test.write event,
		// which may supply the request data.
		if (null == adapterParameter) {
			adapterParameter = new AdapterParameter();
		}
		try {
			adapterParameter.setAdapterId(adapter.getAdapterId());
			adapterParameter.setAdapterEvent("test.write");
			adapterParameter.setConnector(connector);
			adapterParameter.setSession(this);
			adapterParameter.setSessionId(getId());
			adapterParameter.setRemoteAddr(getRemoteAddr());
			AdapterManagerBean.onEvent(adapterParameter);
			// No request data after the event means there is nothing to send, and check then skips
			// the test.
			if (null == adapterParameter.getRequestData()) {
				return null;
			}
			return adapterParameter;
		} catch (Throwable th) {
			// Connector exceptions pass through unchanged, keeping their own message code.
			if (th instanceof IGateConnectorException) {
				throw (IGateConnectorException) th;
			}
			throw new IGateConnectorException(connector, adapter, th, "EGRT0103",
					"[EGRT0103] Invalid test''s request [{1}] on the connector {0}", connector.getId(),
					th.toString());
		}
	}

	protected void verifyResponse(long currentTimeMillis, AdapterParameter adapterParameter) throws Exception {
		adapterParameter.setAdapterId(adapter.getAdapterId());
		adapterParameter.setAdapterEvent("test.read");
		adapterParameter.setRequestStartTimestamp(new Date(currentTimeMillis));
		// A true result from the test.read event means the adapter handled the reply itself.
		// Otherwise the reply is compared with the expected response.
		if (!AdapterManagerBean.onEvent(adapterParameter)) {
			Object responseExpected;
			try {
				responseExpected = getResponseExpected(currentTimeMillis);
			} catch (Throwable th) {
				if (logger.isErrorEnabled()) {
					logger.error(th.getMessage(), th);
				}
				responseExpected = null;
			}
			if (null != responseExpected) {
				Object responseResult = getResponseResult(adapterParameter);
				// A missing reply fails with an empty dump.
				if (null == responseResult) {
					throw new IGateConnectorException(connector, adapter, "EGRT0104",
							"[EGRT0104] Invalid test''s response [{1}] on the connector {0}", connector.getId(),
							"");
				}
				try {
					if (!compareResponse(responseExpected, responseResult)) {
						// The mismatch is thrown here so that the catch below wraps it with a dump
						// of the actual reply.
						throw new IllegalArgumentException("Not Equal");
					}
				} catch (Throwable th) {
					throw new IGateConnectorException(connector, adapter, th, "EGRT0104",
							"[EGRT0104] Invalid test''s response [{1}] on the connector {0}", connector.getId(),
							getResponseDump(responseResult));
				}
			}
		}
	}

	/**
	 * check passes the same time used for the request, so time-based patterns in the request and
	 * response line up.
	 */
	public Object getResponseExpected(long currentTimeMillis) throws Exception {
		String pattern = connector.getProperty("session.test.response", (String) null);
		return null == pattern ? null
				: ByteUtils.generateData(PatternUtils.dateTimePattern(pattern, currentTimeMillis), adapter.getCharset());
	}

	protected Object getResponseResult(AdapterParameter adapterParameter) throws Exception {
		return adapterParameter.getResponseData();
	}

	/**
	 * The casts assume byte-array payloads. A session with other payload types needs this,
	 * getResponseResult and getResponseDump to agree.
	 */
	protected boolean compareResponse(Object responseExpected, Object responseResult) throws Exception {
		return Arrays.equals((byte[]) responseExpected, (byte[]) responseResult);
	}

	protected String getResponseDump(Object responseResult) throws Exception {
		return new String((byte[]) responseResult, adapter.getCharset());
	}
}
