/*
 * Handles one inbound SAP function call received by a JCo server. The constructor takes the server
 * context, request and response from the adapter parameter, clears the parameter's response slot
 * and stores the function name under SAP_REQUEST. doReadRequest turns the JCo request into a
 * ValueObject, and doWriteResponse copies the adapter's ValueObject back into the JCo response.
 * release uses the replied flag to check that a response was written before the session ends.
 */
package com.quaredex.igate.session.sap;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.session.AbstractInboundSession;
import com.quaredex.imanager.message.MessageLog;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.server.JCoServerContext;

public class JcoInBoundSession extends AbstractInboundSession {
	public static final String SAP_CONTEXT = "sap.context";
	public static final String SAP_REQUEST = "sap.request";

	/**
	 * Looked up once when the class loads and shared by every session.
	 */
	private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.Sap");
	
	protected final JCoServerContext jcoServerContext;
	protected final JCoRequest jcoRequest;
	protected final JCoResponse jcoResponse;
	/**
	 * Volatile, so a write made in doWriteResponse is visible to release even when the two run on
	 * different threads.
	 */
	protected volatile boolean replied = false;

	public JcoInBoundSession(InBoundConnector connector, AdapterParameter param) {
		super(connector, param);

		this.jcoServerContext = (JCoServerContext) param.get(SAP_CONTEXT);
		this.jcoRequest = (JCoRequest) param.getRequestData();
		this.jcoResponse = (JCoResponse) param.getResponseData();
		// Emptied so the response slot holds only what the adapter sets later, which
		// doWriteResponse reads as a ValueObject.
		param.setResponseData(null);
		param.put(SAP_REQUEST, jcoRequest.getName());
	}
	
	@Override
	protected String identifyId() {
		// The session is identified by the JCo server connection ID.
		return this.jcoServerContext.getConnectionID();
	}

	@Override
	protected final boolean isActivated() {
		return activated;
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public void release() {
		// If doWriteResponse was never called, the missing reply is logged, passed to
		// ExceptionManager and raised as an IllegalStateException.
		if (!replied) {
			IGateConnectorException exception = new IGateConnectorException(connector, adapter, "EGRT0200",
					"[EGRT0200] There is no response at the session {1} on the connector {0}", connector.getId(), getId());
			if (logger.isErrorEnabled())
				logger.error(exception.getMessage());
			ExceptionManager.handleException(exception);
			throw new IllegalStateException(exception.getMessage());
		}
	}

	@Override
	protected void doReadRequest(AdapterParameter param) throws Exception {
		if (logger.isInfoEnabled())
			MessageLog.info(logger, "IGRT0203", "[IGRT0203] The SAP {2} at the session {1} of the connector {0}", connector.getId(),
					getId(), param.get(SAP_REQUEST));

		ValueObject vo = JcoRecordUtils.readRecord(this.jcoRequest, "");
		param.setRequestData(vo);
		dumpRequest(param, vo);
	}

	@Override
	protected void doWriteResponse(AdapterParameter param) throws Exception {
		// Set before anything else, so a null response or a failed write still counts as replied.
		replied = true;

		ValueObject vo = (ValueObject) param.getResponseData();
		dumpResponse(param, vo);
		// A null response leaves the JCo response as it came in.
		if (null != vo)
			JcoRecordUtils.writeRecord(this.jcoResponse, vo, "");
	}

	protected void dumpRequest(AdapterParameter param, ValueObject vo) {
		if (logger.isDebugEnabled()) {
			// At trace level every top-level field is dumped; at debug level the dump is capped at
			// the connector's logging dump length.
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

	protected void dumpResponse(AdapterParameter param, ValueObject vo) {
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
}
