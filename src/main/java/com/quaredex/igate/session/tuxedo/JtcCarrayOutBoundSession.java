/*
 * Calls a Tuxedo service through JTC in two steps. doWriteRequest builds a TuxService from the
 * tuxedo.domain property and the service name, converts byte-array request data to a
 * TuxCarrayBuffer and issues tpacall. doReadResponse waits in tpgetrply on the saved call
 * descriptor and stores the reply bytes and return code in the parameter. The callDescriptor field
 * links the two steps: the write sets it, every read attempt clears it, and hasWriteAck reports
 * whether it is set. Subclasses override getTuxBuffer and getResponseBuffer to change the data
 * form.
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.imanager.message.MessageLog;

import tmax.jtc.TuxService;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.jtc.io.TuxCarrayBuffer;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtException;

/**
 * Tuxedo CARRAY 호출 클래스.<br> 
 */
public class JtcCarrayOutBoundSession extends TuxedoOutBoundSession {

	/** Tuxedo Service */
	protected TuxService tuxService;
	/** Call Descriptor. */
	private TuxCallDescripter callDescriptor;

	/**
	 * 생성자
	 */
	public JtcCarrayOutBoundSession(OutBoundConnector connector, SessionPool pool, AdapterParameter parameter) throws Exception {
		super(connector, pool, parameter);
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public boolean hasWriteAck() {
		// True only between a tpacall that kept its descriptor and the next read attempt.
		return null != callDescriptor;
	}

	@Override
	public boolean isOpen() {
		// Always reports open, and close has nothing to release in this class.
		return true;
	}
	
	@Override
	protected void doWriteRequest(AdapterParameter parameter, final long timeout) throws Exception {
		// 서비스 명칭
		final String name = getServiceName(parameter);
		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGRT0202", "[IGRT0202] The TP {2} with {3} at the session {1} of the connector {0}", new Object[] { connector.getId(), this.getId(), name, Integer.toString(flag) });
		}
		// Service Name
		this.tuxService = new TuxService(connector.getProperty("tuxedo.domain", (String) null), name);
		final TuxBuffer request = getTuxBuffer(parameter);
		dumpRequest(parameter, request, null);
		// A sync response always keeps the descriptor; otherwise, if bit 4 is set in flag (for
		// example flag 4 or 6), the descriptor is not stored, while flag 2 keeps it.
		if (parameter.isResponseSync()) {
			callDescriptor = tuxService.tpacall(request, new WebtAttribute(flag));
		}
		else if (4 == (4 & flag)) {
			// no call descriptor is kept for this flag
			tuxService.tpacall(request, new WebtAttribute(flag));
		} else {
			callDescriptor = tuxService.tpacall(request, new WebtAttribute(flag));
		}
	}

	@Override
	protected void doReadResponse(AdapterParameter parameter, final long timeout) throws Exception {
		final TuxBuffer response;
		try {
			// The wait is the timeout divided by 1000 and rounded up, so 2500 gives 3 and 1000
			// gives 1.
			response = tuxService.tpgetrply(callDescriptor, new WebtAttribute(flag), (int) ((timeout + 999) / 1000));
		}
		finally {
			// Cleared in finally, so a failed or timed-out read leaves no stale descriptor for
			// hasWriteAck or the next read.
			callDescriptor = null;
		}
		dumpResponse(parameter, response, null);
		parameter.setResponseData(getResponseBuffer(response));
		// The user code comes from the return code in the reply header.
		parameter.put("tp.code.user", response.getHeader().getReturnCode());
	}

	@Override
	protected void generateTestParameter(AdapterParameter parameter) {
		return;
	}

	@Override
	protected Integer getTpErrorNo(Throwable t) {
		// Returns null for any throwable that is not a WebtException.
		return (t instanceof WebtException) ? ((WebtException) t).getTPError() : null;
	}

	@Override
	protected boolean isReadError(int tpError, boolean failError) {
		// 읽기 오류로 처리하지 않는 오류 코드.
		switch (tpError) {
		// These six codes are never read errors; any other code keeps the failError passed in.
		case 3:
		case 6:
		case 17:
		case 24:
		case 26:
		case 27:
			return false;
		}
		return failError;
	}

	@Override
	protected boolean isTimeoutError(int tpError, boolean timeoutError) {
		switch (tpError) {
		// Code 13 is always a timeout.
		case 13:
			return true;
		}
		return timeoutError;
	}

	@Override
	protected boolean isSystemError(int tpError) {
		// Codes 5, 12 and 28 count as system errors only while the tp.service.test property is
		// set.
		if (null != super.connector.getProperty("tp.service.test", (String) null)) {
			switch (tpError) {
			case 5:
			case 12:
			case 28:
				return true;
			}
		}
		return false;
	}

	protected TuxBuffer getTuxBuffer(AdapterParameter parameter) {
		final byte[] request = (byte[]) parameter.getRequestData();
		// A null request gives a null buffer, which dumps as "null" and is passed to tpacall as
		// is.
		if (null != request) {
			// TuxCarrayBuffer 로 변환한다.
			TuxCarrayBuffer buffer = new TuxCarrayBuffer(adapter.getCharset());
			buffer.setBytes(request, false);
			return buffer;
		}
		return null;
	}
	
	protected Object getResponseBuffer(TuxBuffer response) {
		// A null reply becomes null response data.
		return (null != response) ? response.getBytes() : null;
	}
	
	protected void dumpRequest(AdapterParameter parameter, TuxBuffer request, TuxFieldTable fieldTable) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), this.getId(), TuxBufferUtils.dump(request, Integer.MAX_VALUE, adapter.getCharset(), fieldTable) });
			}
			else {
				MessageLog.debug(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), this.getId(), TuxBufferUtils.dump(request, connector.getLoggingDumpLength(), adapter.getCharset(), fieldTable) });
			}
		}
	}

	protected void dumpResponse(AdapterParameter parameter, TuxBuffer response, TuxFieldTable fieldTable) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), this.getId(), TuxBufferUtils.dump(response, Integer.MAX_VALUE, adapter.getCharset(), fieldTable) });
			}
			else {
				MessageLog.debug(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), this.getId(), TuxBufferUtils.dump(response, connector.getLoggingDumpLength(), adapter.getCharset(), fieldTable) });
			}
		}
	}
	
}
