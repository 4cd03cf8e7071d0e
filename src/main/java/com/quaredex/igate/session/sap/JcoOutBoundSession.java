/*
 * Calls SAP function modules through the JCo destination registered under the connector's id, as a
 * pooled outbound session. doWriteRequest resolves the function name, fills a fresh JCo request
 * from the adapter's ValueObject, executes it and keeps the result in the response field.
 * doReadResponse then converts that stored response, so it must follow a doWriteRequest on the
 * same session. makeIGateConnectorException classifies JCo failures by error group, and check
 * pings the destination in System mode.
 */
package com.quaredex.igate.session.sap;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.imanager.message.MessageLog;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

public class JcoOutBoundSession extends AbstractPooledSession {
	public static final String SAP_FUNCTION = "sap.function";
	
	private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.Sap");
	
	protected final JCoDestination destination;
	/**
	 * Set by doWriteRequest and read by doReadResponse; it stays null until the first call has
	 * been executed.
	 */
	private JCoResponse response = null;

	public JcoOutBoundSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param) throws Exception {
		super(connector, sessionPool, param);
		
		destination = JCoDestinationManager.getDestination(connector.getId());
	}

	@Override
	protected String identifyRemoteAddress() {
		return destination.getApplicationServerHost();
	}

	@Override
	protected String identifyId() {
		// The hash code is written in base 36, so a remote address "apphost" with hash code 12345
		// gives "apphost@9ix".
		return getRemoteAddr() + '@' + Integer.toString(hashCode(), 36);
	}

	@Override
	protected final boolean isActivated() {
		return activated;
	}

	@Override
	public IGateConnectorException makeIGateConnectorException(Throwable throwable,
			boolean isReading, boolean isTimeoutError) {
		if (throwable instanceof JCoException) {
			JCoException je = (JCoException) throwable;
			// For JCo exceptions the caller's flags are replaced: groups 105, 111 and 126 count as
			// read errors and every other group as a write error, while only group 135 counts as a
			// timeout.
			isReading = !isWriteError(je);
			isTimeoutError = isTimeoutError(je);
			// Groups 102, 103 and 107 also put the whole connector into error status.
			if (isSystemError(je))
				connector.setErrorStatus(throwable);
		}
		
		return super.makeIGateConnectorException(throwable, isReading, isTimeoutError);
	}
	
	@Override
	public void close() throws Exception {
	}

	@Override
	public boolean hasWriteAck() {
		return true;
	}

	@Override
	public boolean isOpen() {
		return true;
	}
	
	@Override
	public boolean check(CheckMode checkMode, long nanotimeout, long nanotimeInterval) throws IGateConnectorException {
		try {
			// Only System mode sends a ping; any other mode returns false without checking.
			switch (checkMode) {
			case System:
				destination.ping();
				// The session is marked checked only after the ping returns without a
				// JCoException.
				setChecked(checkMode);
				return true;
			}
			return false;
		} catch (JCoException je) {
			throw new IGateConnectorException(connector, adapter, je, "EGRT0099",
				"[EGRT0099] Fail to check the session {1} of the connector {0} : {2}",
				connector.getId(), getId(), je.getMessage());
		}
	}

	@Override
	protected void doWriteRequest(AdapterParameter param, long nanotimeout) throws Exception {
		String functionName = getFunctionName(param);
		JCoRequest request = destination.getRepository().getRequest(functionName);
		// A function the repository doesn't know raises a JCoException of group 101, which
		// makeIGateConnectorException treats as a write error that is neither a timeout nor a
		// system error.
		if (null == request)
			throw new JCoException(101, functionName);
		
		ValueObject vo = (ValueObject) param.getRequestData();
		dumpRequest(param, vo);
		JcoRecordUtils.writeRecord(request, vo, "");
		// Runs the call on the destination and waits for its result.
		response = request.execute(destination);
	}

	@Override
	protected void doReadResponse(AdapterParameter param, long nanotimeout) throws Exception {
		ValueObject vo = JcoRecordUtils.readRecord(this.response, "");
		param.setResponseData(vo);
		dumpResponse(param, vo);
	}

	/**
	 * A reply takes the name from the interface and any other call takes it from the service. If
	 * that object has no sap.function property, the connector's property is used, with the
	 * interface or service id as its default. So with neither property set, service "S1" calls
	 * function "S1".
	 */
	protected String getFunctionName(AdapterParameter param) {
		if (param.isReply()) {
			Interface intf = param.getInterface();
			String functionName = intf.getProperty(SAP_FUNCTION, null);
			return null == functionName ? connector.getProperty(SAP_FUNCTION, intf.getInterfaceId()) : functionName;
		} else {
			Service s = param.getService();
			String functionName = s.getProperty(SAP_FUNCTION, null);
			return null == functionName ? connector.getProperty(SAP_FUNCTION, s.getServiceId()) : functionName;
		}
	}
	
	protected void dumpRequest(AdapterParameter param, ValueObject vo) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled())
				MessageLog.trace(logger, "DGRT0095",
					"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
					connector.getId(), getId(), JcoRecordUtils.dump(vo, Integer.MAX_VALUE));
			else
				MessageLog.debug(logger, "DGRT0095",
					"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
					connector.getId(), getId(), JcoRecordUtils.dump(vo, connector.getLoggingDumpLength()));
		}
	}

	protected void dumpResponse(AdapterParameter param, ValueObject vo) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled())
				MessageLog.trace(logger, "DGRT0092",
					"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
					connector.getId(), getId(), JcoRecordUtils.dump(vo, Integer.MAX_VALUE));
			else
				MessageLog.debug(logger, "DGRT0092",
					"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
					connector.getId(), getId(), JcoRecordUtils.dump(vo, connector.getLoggingDumpLength()));
		}
	}
	
	/**
	 * Tells makeIGateConnectorException whether the failure happened on the write side.
	 */
	protected boolean isWriteError(JCoException je) {
		switch (je.getGroup()) {
			case 105:
			case 111:
			case 126:
				return false;
			default:
				return true;
		}
	}

	protected boolean isTimeoutError(JCoException je) {
		switch (je.getGroup()) {
			case 135:
				return true;
			default:
				return false;
		}
	}

	protected boolean isSystemError(JCoException je) {
		switch (je.getGroup()) {
			case 102:
			case 103:
			case 107:
				return true;
			default:
				return false;
		}
	}
}
