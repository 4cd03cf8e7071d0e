/*
 * Frames each message on a full-duplex socket as a four-character ASCII decimal length followed by
 * the body. readData reads the four-byte header and parses it. It checks the size through the
 * connector, then reads exactly that many body bytes. writeData writes the zero-padded length and
 * then the body.
 */
package com.quaredex.igate.session.x25;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.session.tcp.FullDuplexSocketSession;

import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

public class AthenaSession extends FullDuplexSocketSession implements X25Session {

	/**
	 * Evaluated once when the class loads, so every instance reports the same activation state
	 * from the X25 connector flag.
	 */
	private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.X25");

	public AthenaSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param) throws Exception {
		super(connector, sessionPool, param, null);
	}

	public AthenaSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param, SocketChannel channel) throws Exception {
		super(connector, sessionPool, param, channel);
	}

	@Override
	protected final boolean isActivated() {
		return activated;
	}

	@Override
	protected Object readData(AdapterParameter param) throws Exception {
		byte[] buf = null;
		try {
			byte[] len  = new byte[4];
			read(len, 0, len.length, true);
			// A header such as "0123" yields 123. Any non-digit character makes parseInt throw
			// NumberFormatException.
			int length = Integer.parseInt(new String(len, StandardCharsets.US_ASCII));
			// The connector checks the size before the body buffer is allocated, so an oversized
			// prefix fails without allocating it.
			connector.validatePacketSize(this, adapter, length);
			buf = new byte[length];
			read(buf, 0, buf.length, true);
		} catch (SocketTimeoutException ste) {
			// buf is still null if the timeout struck while the header was being read. Only a
			// partly read body is dumped, with the count of bytes already transferred.
			if (null != buf) {
				dumpRead(param, buf, 0, 0, ste.bytesTransferred);
			}
			throw ste;
		}
		dumpRead(param, buf, 0, buf.length, -1);
		return buf;
	}

	@Override
	protected void writeData(Object buf, AdapterParameter param) throws Exception {
		if (null != buf) {
			dumpWrite(param, (byte[])buf, 0, ((byte[])buf).length);
			{
				// %04d pads the body length to at least four digits, e.g. a 37-byte body gets the
				// header "0037".
				byte[] length = String.format("%04d", ((byte[])buf).length).getBytes(StandardCharsets.US_ASCII);
				write(length, 0, length.length, false);
				write((byte[])buf, 0, ((byte[])buf).length, true);
			}
		} else {
			// A null payload is only logged as an empty dump; nothing is written to the socket.
			dumpWrite(param, (byte[])buf, 0, 0);
		}
	}
}
