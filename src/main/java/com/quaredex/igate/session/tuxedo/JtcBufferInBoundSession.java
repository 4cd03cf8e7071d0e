/*
 * Serves one inbound Tuxedo call whose request and reply are JTC TuxBuffer objects. doReadRequest
 * logs the service and flag, dumps the incoming buffer and replaces the parameter's request data
 * with getRequestBuffer's result, which here is the buffer itself. doWriteResponse takes the fail
 * and user codes from the parameter, builds the reply through getTuxBuffer and keeps it for
 * getResponse. Subclasses override those two hooks to change the data form, as the CARRAY session
 * does with byte arrays.
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.imanager.message.MessageLog;

import org.apache.commons.lang3.StringUtils;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.util.TuxFieldTable;

/**
 * Tuxedo JTC Buffer Inbound Session
 */
public class JtcBufferInBoundSession extends TuxedoInBoundSession {

	/** Response */
	protected TuxBuffer response;

	/**
	 * 생성자
	 */
	public JtcBufferInBoundSession(InBoundConnector connector, AdapterParameter parameter) {
		super(connector, parameter);
	}

	@Override
	protected void doReadRequest(AdapterParameter parameter) throws Exception {
		// logging
		if (logger.isInfoEnabled()) {
			// A missing service name is logged as an empty string.
			MessageLog.info(logger, "IGRT0202", "[IGRT0202] The TP {2} with {3} at the session {1} of the connector {0}", new Object[] { connector.getId(), this.getId(), StringUtils.defaultString((String) parameter.get(TP_SERVICE)), parameter.get(TP_FLAG) });
		}
		// Read data
		TuxBuffer request = (TuxBuffer) parameter.getRequestData();
		// The dump is taken before conversion, so it shows the raw buffer; a null field table
		// makes fields print as numeric keys.
		dumpRequest(parameter, request, null);
		// Set request data
		parameter.setRequestData(getRequestBuffer(request));
	}

	@Override
	protected void doWriteResponse(AdapterParameter parameter) throws Exception {
		// check reply
		if (!this.replied) {
			// A missing key yields null, since the value is only cast.
			this.failCode = (Integer) parameter.get(TP_FAIL_CODE); // Set Fail Code
			this.userCode = (Integer) parameter.get(TP_USER_CODE); // Set User Code
			// 응답 정보를 세팅한다.
			this.response = getTuxBuffer(parameter); // Create Response
			// replied is set only after getTuxBuffer succeeds, so if building the response throws,
			// release still reports that there is no response.
			this.replied = true; // 응답 완료 상태로 설정한다.
			dumpResponse(parameter, this.response, null); // Dump response
		}
		else {
			// Only one response per session is allowed; a second write is rejected.
			throw new IllegalStateException("replied");
		}
	}

	/**
	 * tuxedo response 를 리턴한다.
	 */
	public TuxBuffer getResponse() {
		// Null until doWriteResponse has run.
		return this.response;
	}

	/** Tuxedo Buffer 를 요청 데이터로 세팅하기 위한 Object 로 변환한다. */
	protected Object getRequestBuffer(TuxBuffer request) {
		return request;
	}

	/** Tuxedo Buffer 로 변환한다 */
	protected TuxBuffer getTuxBuffer(AdapterParameter parameter) {
		// The response data must already be a TuxBuffer, or the cast throws ClassCastException.
		return (TuxBuffer) parameter.getResponseData();
	}

	protected void dumpRequest(AdapterParameter parameter, TuxBuffer request, TuxFieldTable fieldTable) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				// Trace level dumps without limit, while debug level caps the dump at the
				// connector's logging dump length.
				MessageLog.trace(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), TuxBufferUtils.dump(request, Integer.MAX_VALUE, adapter.getCharset(), fieldTable) });
			}
			else {
				MessageLog.debug(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), TuxBufferUtils.dump(request, connector.getLoggingDumpLength(), adapter.getCharset(), fieldTable) });
			}
		}
	}

	/**
	 * The argument named request holds the response buffer here.
	 */
	protected void dumpResponse(AdapterParameter parameter, TuxBuffer request, TuxFieldTable fieldTable) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), TuxBufferUtils.dump(request, Integer.MAX_VALUE, adapter.getCharset(), fieldTable) });
			}
			else {
				MessageLog.debug(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), TuxBufferUtils.dump(request, connector.getLoggingDumpLength(), adapter.getCharset(), fieldTable) });
			}
		}
	}
	

}
