/*
 * Inbound session that receives a request already holding a jatmi TypedBuffer, logs and dumps it,
 * and hands it on through getRequestBuffer, which returns it unchanged here. doWriteResponse
 * records the fail and user codes and keeps the converted response buffer for getResponse to
 * return. Subclasses change only the two conversion hooks.
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.imanager.message.MessageLog;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TypedBuffer;

public class WtcBufferInBoundSession extends TuxedoInBoundSession {
	protected TypedBuffer response;

	public WtcBufferInBoundSession(InBoundConnector connector, AdapterParameter adapterParameter) {
		super(connector, adapterParameter);
	}

	@Override
	protected void doReadRequest(AdapterParameter requestParameter) throws Exception {
		if (logger.isInfoEnabled())
			MessageLog
				.info(
					logger,
					"IGRT0202",
					"[IGRT0202] The TP {2} with {3} at the session {1} of the connector {0}",
					new Object[] { connector.getId(), getId(), requestParameter.get("tp.service"),
							requestParameter.get("tp.flag") });

		TypedBuffer buffer = (TypedBuffer)requestParameter.getRequestData();
		dumpRequest(requestParameter, buffer, null);
		requestParameter.setRequestData(getRequestBuffer(buffer));
	}

	@Override
	protected void doWriteResponse(AdapterParameter responseParameter) throws Exception {
		// A session answers once: a second write fails before it touches the codes or the buffer.
		if (replied)
			throw new IllegalStateException("replied");

		// These casts need the values to be Integer or absent; another type throws
		// ClassCastException before replied is set.
		failCode = (Integer)responseParameter.get("tp.code.fail");
		userCode = (Integer)responseParameter.get("tp.code.user");

		response = getTypedBuffer(responseParameter);
		// This is set only after conversion succeeds, so a failed conversion leaves the session
		// unreplied.
		replied = true;

		dumpResponse(responseParameter, response, null);
	}

	public TypedBuffer getResponse() {
		return response;
	}

	protected Object getRequestBuffer(TypedBuffer buffer) {
		return buffer;
	}

	protected TypedBuffer getTypedBuffer(AdapterParameter responseParameter) {
		return (TypedBuffer)responseParameter.getResponseData();
	}

	protected void dumpRequest(AdapterParameter requestParameter, TypedBuffer buffer,
		FldTbl[] fldTbls) {
		// Trace level dumps the whole buffer, plain debug caps it at the connector's logging dump
		// length, and below debug nothing is formatted.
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

	protected void dumpResponse(AdapterParameter responseParameter, TypedBuffer buffer,
		FldTbl[] fldTbls) {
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

}
