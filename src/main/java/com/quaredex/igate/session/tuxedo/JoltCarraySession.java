/*
 * Calls a remote Tuxedo service over a Jolt session, sending the request bytes as one named
 * parameter and reading back the reply bytes and an application code. The constructor opens the
 * JoltSession from the connector's address, timeouts and credentials. doWriteRequest builds a
 * JoltRemoteService for the service name, loads the request through setRequest, then calls it
 * inside a JoltTransaction that is committed on success or rolled back on failure. doReadResponse
 * reads from that same remote service, so it must follow a write on this session. The error-number
 * hooks turn Jolt errno values into read, timeout and system error decisions.
 */
package com.quaredex.igate.session.tuxedo;

import bea.jolt.JoltException;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;
import bea.jolt.JoltTransaction;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.ByteUtils;
import com.quaredex.imanager.message.MessageLog;

/**
 * Tuxedo CARRAY 호출 클래스.
 */
public class JoltCarraySession extends TuxedoOutBoundSession {

	/** Web server user name. */
	public static final String JOLT_USER_NAME = "jolt.user.name";
	/** Web server user role. */
	public static final String JOLT_USER_ROLE = "jolt.user.role";
	/** User password. */
    public static final String JOLT_USER_PASS = "jolt.user.password";
    /** Application password. */
    public static final String JOLT_APP_PASS = "jolt.app.password";
    /** Set the name of the TP parameter. */
    public static final String JOLT_PARAMETER = "jolt.parameter";

    /**
     * Created once in the constructor and shared by every call made through this object; close
     * ends it and isOpen reports on it.
     */
    protected JoltSession joltSession;
    /**
     * Replaced on each doWriteRequest; doReadResponse and getResponse read the reply from the most
     * recent instance.
     */
    protected JoltRemoteService joltRemoteService;
    
    /**
     * 생성자
     */
    public JoltCarraySession(OutBoundConnector connector, SessionPool pool, AdapterParameter parameter) throws Exception {
		// Each of the four credentials is null when its connector property is absent.
		super(connector, pool, parameter);
		
		// Create the session with the server.
		joltSession = new JoltSession(getJoltSessionAttributes(),
				connector.getProperty(JOLT_USER_NAME, (String) null),
				connector.getProperty(JOLT_USER_ROLE, (String) null),
				connector.getProperty(JOLT_USER_PASS, (String) null),
				connector.getProperty(JOLT_APP_PASS, (String) null));

	}

	@Override
	public boolean hasWriteAck() {
		// Always false here; the JTC session instead reports true while a call descriptor is
		// pending.
		return false;
	}

	@Override
	public boolean isOpen() {
		return joltSession.isAlive();
	}

	/**
	 * Synchronized, so two concurrent close calls do not end the session at the same moment.
	 */
	@Override
	public synchronized void close() throws Exception {
		// close session
		joltSession.endSession(); 
	}

	@Override
	protected void doWriteRequest(AdapterParameter parameter, final long timeout) throws Exception {

		// 서비스 명칭
		final String name = getServiceName(parameter);
		// Instantiate a RemoteService object for the named service.
		joltRemoteService = new JoltRemoteService(name, joltSession); 
		// logging
		if (logger.isInfoEnabled()) {
			// The fourth placeholder is filled with an empty string, because no flag is used for a
			// Jolt call.
			MessageLog.info(logger, "IGRT0202", "[IGRT0202] The TP {2} with {3} at the session {1} of the connector {0}", new Object[] { connector.getId(), getId(), joltRemoteService.getName(), "" });
		}

		// request data
		setRequest(parameter);
		// create transation.
		final JoltTransaction joltTransaction = new JoltTransaction((int) ((timeout + 999) / 1000), joltSession); 
		// The transaction timeout is the timeout divided by 1000 and rounded up, so 1500 gives 2,
		// 1000 gives 1 and 0 gives 0.
		try {
			joltRemoteService.call(joltTransaction); // call tp
			// Commit runs only after the call has returned without throwing.
			joltTransaction.commit(); // commit transaction 
		} 
		catch (Throwable e) {
			try {
				// A failed rollback is logged at debug level only, so that the original call error
				// is the one the caller sees.
				joltTransaction.rollback(); // rollback transaction
			} 
			catch (Throwable t) {
				if (logger.isDebugEnabled())
					logger.debug(t.getMessage(), t);
			}
			throw e;
		}
	}

	@Override
	protected void doReadResponse(AdapterParameter parameter, long timeout) throws Exception {
		// Reads the parameter named by jolt.parameter, or CARRAY by default, from the service that
		// was just called.
		parameter.setResponseData(getResponse(parameter)); // Read response
		// The Jolt application code is stored under tp.code.user, the same key the JTC session
		// fills from the reply header.
		parameter.put("tp.code.user", this.joltRemoteService.getApplicationCode()); // Set user code
	}

	@Override
	protected void generateTestParameter(AdapterParameter parameter) {
		return;
	}

	/**
	 * Returns null for any throwable that is not a JoltException, so the base class gets no TP
	 * error number for it.
	 */
	@Override
	protected Integer getTpErrorNo(Throwable t) {
		// Jolt error code
		return (t instanceof JoltException) ? Integer.valueOf(((JoltException) t).getErrno()) : null;
	}
	
	@Override
	protected boolean isReadError(int tpError, boolean failError) {
		// These errors are not treated as read errors.
		switch (tpError) {
		// Errno 3, 6 and 17 are never read errors; every other value keeps the failError passed
		// in.
		case 3:
		case 6:
		case 17:
			return false;
		}
		return failError;
	}

	@Override
	protected boolean isTimeoutError(int tpError, boolean timeoutError) {
		switch (tpError) {
		// Errno 13 is always a timeout, whatever timeoutError says.
		case 13:
			return true;
		}
		return timeoutError;
	}

	@Override
	protected boolean isSystemError(int tpError) {
		// Errno 5 and 12 count as system errors only while the tp.service.test property is set;
		// otherwise this always returns false.
		if (null != super.connector.getProperty("tp.service.test", (String) null)) {
			switch (tpError) {
			case 5:
			case 12:
				return true;
			}
		}
		return false;
	}

	/* Create session attributes */
	protected JoltSessionAttributes getJoltSessionAttributes() {

		// APPADDRESS takes the form "//" + address + ":" + port, and the connector's read and
		// write timeouts are narrowed to int.
		JoltSessionAttributes joltSessionAttributes = new JoltSessionAttributes();
		// Set Tuxedo Server Address
		joltSessionAttributes.setString("APPADDRESS", "//" + connector.getSocketAddress() + ":" + connector.getSocketPort());
		// Set Receive Timeout
		joltSessionAttributes.setInt("RECVTIMEOUT", (int) connector.getReadTimeout());
		// Set Send Timeout
		joltSessionAttributes.setInt("SENDTIMEOUT", (int) connector.getWriteTimeout());
		return joltSessionAttributes;
	}

	protected void setRequest(AdapterParameter parameter) {
		// A null request sets no parameter on the service.
		final byte[] request = (byte[]) parameter.getRequestData();
		if (null != request) {
			if (logger.isDebugEnabled()) {
				if (logger.isTraceEnabled()) {
					// Trace level dumps the whole array, while debug level dumps only up to the
					// connector's logging dump length.
					MessageLog.trace(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), ByteUtils.hexDump(request, adapter.getCharset()) });
				}
				else {
					MessageLog.debug(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), ByteUtils.hexDump(request, 0, connector.getLoggingDumpLength(), adapter.getCharset()) });
				}
			}
			// The whole array is sent, and the parameter name must match the one getResponse
			// reads.
			joltRemoteService.setBytes(connector.getProperty(JOLT_PARAMETER, "CARRAY"), request, request.length);
		}
	}

	/** Read response */
	protected Object getResponse(AdapterParameter parameter) {

		// getBytesDef returns the null default when the reply lacks the parameter, and that null
		// is returned without logging.
		final byte[] response = joltRemoteService.getBytesDef(connector.getProperty(JOLT_PARAMETER, "CARRAY"), null);
		if (null != response) {
			if (logger.isDebugEnabled()) {
				if (logger.isTraceEnabled()) {
					MessageLog.trace(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), ByteUtils.hexDump(response, adapter.getCharset()) });
				}
				else {
					MessageLog.debug(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), ByteUtils.hexDump(response, 0, connector.getLoggingDumpLength(), adapter.getCharset()) });
				}
			}
		}
		return response;
	}

}
