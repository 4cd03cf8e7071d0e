/*
 * Inbound variant that exchanges byte arrays with the adapter, unwrapping request CARRAYs and
 * wrapping response bytes.
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;

import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;

public class WtcCarrayInBoundSession extends WtcBufferInBoundSession {
	public WtcCarrayInBoundSession(InBoundConnector connector, AdapterParameter adapterParameter) {
		super(connector, adapterParameter);
	}

	@Override
	protected Object getRequestBuffer(TypedBuffer buffer) {
		if (null != buffer) {
			TypedCArray carray = (TypedCArray)buffer;
			byte[] buf;

			// Only the first sendSize bytes are payload. Example: a 1024-byte carray with sendSize
			// 10 yields a new 10-byte copy; otherwise the carray array itself is returned.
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

	@Override
	protected TypedBuffer getTypedBuffer(AdapterParameter responseParameter) {
		byte[] buf = (byte[])responseParameter.getResponseData();

		// A null response stays null, so no reply buffer is built.
		if (null != buf) {
			TypedCArray buffer = new TypedCArray(0);
			buffer.carray = buf;
			buffer.sendSize = buf.length;
			return buffer;
		} else {
			return null;
		}
	}
}
