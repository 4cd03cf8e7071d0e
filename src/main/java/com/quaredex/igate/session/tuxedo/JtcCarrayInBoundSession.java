package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCarrayBuffer;
import tmax.webt.WebtSystem;

/**
 * Tuxedo JTC Carray Inbound Session
 */
public class JtcCarrayInBoundSession extends JtcBufferInBoundSession {

	/**
	 * 생성자
	 */
	public JtcCarrayInBoundSession(InBoundConnector connector, AdapterParameter parameter) {
		super(connector, parameter);
	}

	/** Tuxedo Buffer 를 요청 데이터로 세팅하기 위한 Object 로 변환한다: byte[] */
	protected Object getRequestBuffer(TuxBuffer request) {
		// Request payload is handed on as a plain byte array.
		return request.getBytes(); // byte[]: TuxCarrayBuffer
	}
	
	/** Tuxedo Buffer 로 변환한다. */
	protected TuxBuffer getTuxBuffer(AdapterParameter parameter) {
		// Uses the WebT default charset, not the adapter charset used on the outbound side.
		TuxCarrayBuffer buffer = new TuxCarrayBuffer(WebtSystem.getDefaultCharset());
		buffer.setBytes((byte[]) parameter.getResponseData(), false);
		return buffer;
	}
	
}
