/*
 * Outbound session that calls a Tuxedo service through jatmi's asynchronous call API, exchanging
 * byte arrays with the adapter as CARRAY buffers. doWriteRequest resolves the service and flag,
 * prefixes the domain and sends with tpacall, keeping the call descriptor when a reply is
 * expected. doReadResponse fetches that reply, clears the descriptor and returns the trimmed bytes
 * and the user code. Each session owns one TuxedoConnection from a factory shared across the
 * class, and the descriptor links write, read, hasWriteAck and close.
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.imanager.message.MessageLog;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import weblogic.wtc.gwt.TuxedoConnection;
import weblogic.wtc.gwt.TuxedoConnectionFactory;
import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;

public class WtcCarrayOutBoundSession extends TuxedoOutBoundSession {
	/**
	 * Set by WtcStatusListener when the connector starts; a session made before that looks it up.
	 */
	public static TuxedoConnectionFactory tuxConFactory;

	/**
	 * It is obtained as the instance is built, after the superclass constructor; a failed JNDI
	 * lookup makes construction fail.
	 */
	protected TuxedoConnection tuxCon = getTuxedoConnectionFactory().getTuxedoConnection();
	private CallDescriptor callDescriptor;

	public WtcCarrayOutBoundSession(OutBoundConnector connector, SessionPool sessionPool,
		AdapterParameter adapterParameter) throws Exception {
		super(connector, sessionPool, adapterParameter);
	}

	/**
	 * The factory, looked up in JNDI under the name WtcStatusListener uses when not yet set.
	 */
	protected static synchronized TuxedoConnectionFactory getTuxedoConnectionFactory() throws NamingException {
		// The lookup runs only while the field is null, under the class lock, so concurrent first
		// callers of this method get one result.
		if (null == tuxConFactory)
			tuxConFactory = (TuxedoConnectionFactory)new InitialContext().lookup("tuxedo.services.TuxedoConnection");
		return tuxConFactory;
	}

	@Override
	public void close() throws Exception {
		// A terminated connection is left alone. The cancel uses the last resolved flag, and the
		// descriptor is cleared even if the cancel fails. tpterm is tried whatever the cancel did,
		// and failures are only logged.
		if (!tuxCon.isTerminated()) {
			try {
				if (null != callDescriptor)
					tuxCon.tpcancel(callDescriptor, flag);
			} catch (Throwable t) {
				if (logger.isWarnEnabled())
					logger.warn(t.getMessage(), t);
			} finally {
				callDescriptor = null;
			}

			try {
				tuxCon.tpterm();
			} catch (Throwable t) {
				if (logger.isWarnEnabled())
					logger.warn(t.getMessage(), t);
			}
		}
	}

	@Override
	public boolean hasWriteAck() {
		// True between a write that kept a descriptor and the read or close that clears it.
		return null != callDescriptor;
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	protected void doWriteRequest(AdapterParameter requestParameter, long timeout) throws Exception {
		String domainName = connector.getProperty(TUXEDO_DOMAIN, (String)null);
		// This call must come before flag is used below, because getServiceName sets flag.
		String serviceName = getServiceName(requestParameter);

		// Example: domain D1 and service SVC give D1-SVC; with no tuxedo.domain property the
		// service name is used as is.
		serviceName = getWtcServiceName(domainName, serviceName, requestParameter);

		if (logger.isInfoEnabled())
			MessageLog
				.info(logger, "IGRT0202",
					"[IGRT0202] The TP {2} with {3} at the session {1} of the connector {0}",
					new Object[] { connector.getId(), getId(), serviceName,
							Integer.toString(flag) });

		TypedBuffer buffer = getTypedBuffer(requestParameter);

		dumpRequest(requestParameter, buffer, null);

		// A descriptor is kept for a sync call and for an async call without bit 4, so
		// doReadResponse has a call to collect.
		if (requestParameter.isResponseSync())
			callDescriptor = tuxCon.tpacall(serviceName, buffer, flag);
		// flag bit 4 (TPNOREPLY): no reply is awaited, so no call descriptor is kept
		else if (4 == (4 & flag))
			tuxCon.tpacall(serviceName, buffer, flag);
		else
			callDescriptor = tuxCon.tpacall(serviceName, buffer, flag);
	}

	@Override
	protected void doReadResponse(AdapterParameter responseParameter, long timeout)
		throws Exception {
		Reply reply;

		try {
			reply = tuxCon.tpgetrply(callDescriptor, flag);
		} finally {
			// Cleared in finally, so a failed tpgetrply also leaves no outstanding call for
			// hasWriteAck or close.
			callDescriptor = null;
		}

		TypedBuffer buffer = reply.getReplyBuffer();

		dumpResponse(responseParameter, buffer, null);

		responseParameter.setResponseData(getResponseBuffer(buffer));
		responseParameter.put(TP_USER_CODE, reply.gettpurcode());
	}

	@Override
	protected void generateTestParameter(AdapterParameter requestParameter) {
		// Do NOTHING
	}

	@Override
	protected Integer getTpErrorNo(Throwable t) {
		return t instanceof TPException ? ((TPException)t).gettperrno() : null;
	}

	@Override
	protected boolean isReadError(int tpError, boolean reading) {
		// For errors 3, 6 and 17 the error never counts as a read failure; other numbers keep the
		// caller's value.
		switch (tpError) {
			case 3: // TP Error 3.
			case 6: // TP Error 6.
			case 17: // TP Error 17.
				reading = false;
		}

		return reading;
	}

	@Override
	protected boolean isTimeoutError(int tpError, boolean timeouted) {
		// Only error 13 forces the timeout flag, and this method never clears it.
		switch (tpError) {
			case 13: // TP Error 13.
				timeouted = true;
		}

		return timeouted;
	}

	@Override
	protected boolean isSystemError(int tpError) {
		// Without a test service configured, no TP error marks the connector; with one, errors 5
		// and 12 do, through makeIGateConnectorException.
		if (null == connector.getProperty(TP_SERVICE_TEST, (String)null))
			return false;

		switch (tpError) {
			case 5: // TP Error 5.
			case 12: // TP Error 12.
				return true;
			default:
				return false;
		}
	}

	protected String getWtcServiceName(String domainName, String serviceName,
		AdapterParameter requestParameter) {
		return null != domainName ? domainName + '-' + serviceName : serviceName;
	}

	protected TypedBuffer getTypedBuffer(AdapterParameter requestParameter) {
		// The whole array is sent because sendSize is its length; null data gives a null buffer.
		byte[] buf = (byte[])requestParameter.getRequestData();

		if (null != buf) {
			TypedCArray buffer = new TypedCArray();
			buffer.carray = buf;
			buffer.sendSize = buf.length;
			return buffer;
		} else {
			return null;
		}
	}

	protected Object getResponseBuffer(TypedBuffer buffer) {
		if (null != buffer) {
			TypedCArray carray = (TypedCArray)buffer;
			byte[] buf;

			// A reply carray may be longer than sendSize. Only the first sendSize bytes are
			// returned as a copy, while an array that fits is returned itself.
			if (carray.carray.length > carray.sendSize) {
				buf = new byte[carray.sendSize];
				System.arraycopy(carray.carray, 0, buf, 0, carray.sendSize);
			} else {
				buf = carray.carray;
			}

			return buf;
		} else {
			return null;
		}
	}

	protected void dumpRequest(AdapterParameter requestParameter, TypedBuffer buffer,
		FldTbl[] fldTbls) {
		// Trace dumps the whole buffer, and debug caps it at the connector's logging dump length.
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled())
				MessageLog.trace(logger, "DGRT0095",
					"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
					new Object[] { connector.getId(), getId(),
							TypedBufferUtils.dump(buffer, Integer.MAX_VALUE, adapter.getCharset(),
								fldTbls) });
			else
				MessageLog.debug(logger, "DGRT0095",
					"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
					new Object[] {
							connector.getId(),
							getId(),
							TypedBufferUtils.dump(buffer, connector.getLoggingDumpLength(),
								adapter.getCharset(), fldTbls) });
		}
	}

	protected void dumpResponse(AdapterParameter responseParameter, TypedBuffer buffer,
		FldTbl[] fldTbls) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled())
				MessageLog.trace(logger, "DGRT0092",
					"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
					new Object[] { connector.getId(), getId(),
							TypedBufferUtils.dump(buffer, Integer.MAX_VALUE, adapter.getCharset(),
								fldTbls) });
			else
				MessageLog.debug(logger, "DGRT0092",
					"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
					new Object[] {
							connector.getId(),
							getId(),
							TypedBufferUtils.dump(buffer, connector.getLoggingDumpLength(),
								adapter.getCharset(), fldTbls) });
		}
	}

}
