/*
 * Variant of the JTC CARRAY outbound session that sends and returns TuxBuffer objects as they are,
 * not raw bytes. getTuxBuffer takes the request data as a buffer, and getResponseBuffer hands the
 * reply buffer back unchanged. For test runs, byte-array request data is first wrapped in a
 * TuxCarrayBuffer.
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.session.SessionPool;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCarrayBuffer;

/**
 * Tuxedo Buffer 호출 클래스.
 */
public class JtcBufferOutBoundSession extends JtcCarrayOutBoundSession {

	/**
	 * 생성자
	 */
	public JtcBufferOutBoundSession(OutBoundConnector connector, SessionPool pool, AdapterParameter parameter) throws Exception {
		super(connector, pool, parameter);
	}

	@Override
	protected void generateTestParameter(AdapterParameter parameter) {
		// byte[] 이면 TuxCarrayBuffer 로 변환한다.
		if (parameter.getRequestData() instanceof byte[]) {
			TuxCarrayBuffer buffer = new TuxCarrayBuffer(adapter.getCharset());
			buffer.setBytes((byte[]) parameter.getRequestData(), false);
			parameter.setRequestData(buffer);
		}
	}

	protected TuxBuffer getTuxBuffer(AdapterParameter parameter) {
		// The request data must already be a TuxBuffer, or the cast throws ClassCastException.
		return (TuxBuffer) parameter.getRequestData();
	}
	
	protected Object getResponseBuffer(TuxBuffer response) {
		return response;	
	}

}
