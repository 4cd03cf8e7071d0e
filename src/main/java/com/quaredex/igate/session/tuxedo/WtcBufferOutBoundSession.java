/*
 * Outbound variant that sends and returns jatmi TypedBuffers as they are, instead of the byte
 * arrays its parent wraps and unwraps.
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.session.SessionPool;

import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;

public class WtcBufferOutBoundSession extends WtcCarrayOutBoundSession {
	public WtcBufferOutBoundSession(OutBoundConnector connector, SessionPool sessionPool,
		AdapterParameter adapterParameter) throws Exception {
		super(connector, sessionPool, adapterParameter);
	}

	@Override
	protected void generateTestParameter(AdapterParameter requestParameter) {
		// Wrap raw test bytes into a CARRAY buffer
		if (requestParameter.getRequestData() instanceof byte[]) {
			TypedCArray buffer = new TypedCArray();
			buffer.carray = (byte[])requestParameter.getRequestData();
			buffer.sendSize = buffer.carray.length;
			requestParameter.setRequestData(buffer);
		}
	}

	@Override
	protected TypedBuffer getTypedBuffer(AdapterParameter requestParameter) {
		// No wrapping happens here, so request data that is not a TypedBuffer fails this cast;
		// generateTestParameter wraps raw test bytes so they can pass it.
		return (TypedBuffer)requestParameter.getRequestData();
	}

	@Override
	protected Object getResponseBuffer(TypedBuffer buffer) {
		return buffer;
	}

}
