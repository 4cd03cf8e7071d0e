/*
 * Frames messages on a byte stream where the message ends with the pair FF EF and every 0xFF in
 * the body is sent doubled. Before any message, initialize runs a handshake within the connect
 * timeout. It reads 12 bytes, requires the last six to equal RECV_EXTRA, and answers with
 * SEND_EXTRA. Any failure closes the session. readData reads one byte at a time and counts 0xFF
 * bytes to tell an escaped 0xFF from the delimiter, then unescapes the buffer once the delimiter
 * arrives. writeData applies the same escaping in reverse.
 */
package com.quaredex.igate.session.x25;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.session.tcp.FullDuplexSocketSession;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class MegaBoxSession extends FullDuplexSocketSession implements X25Session {

	private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.X25");

	/**
	 * Expected at positions 6 to 11 of the 12-byte handshake; the first six received bytes are
	 * read but never compared.
	 */
	protected static final byte[] RECV_EXTRA = new byte[] { (byte)0xFF, (byte)0xFB, (byte)0x19, (byte)0xFF, (byte)0xFD, (byte)0x19 };
	protected static final byte[] SEND_EXTRA = new byte[] { (byte)0xFF, (byte)0xFD, (byte)0x19 };
	/**
	 * 0xFF is both the escape byte and the first delimiter byte, which is why a body 0xFF must be
	 * doubled.
	 */
	protected static final byte[] ESCAPE = new byte[] { (byte)0xFF };
	protected static final byte[] DELIMITER = new byte[] { (byte)0xFF, (byte)0xEF };

	public MegaBoxSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param) throws Exception {
		super(connector, sessionPool, param, null);
	}

	public MegaBoxSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param, SocketChannel channel) throws Exception {
		super(connector, sessionPool, param, channel);
	}

	@Override
	public void initialize(AdapterParameter adapterParameter) throws Exception {
		super.initialize(adapterParameter);

		// startReading and the stopReading in the finally block bracket the handshake reads, so
		// reading stops whether the handshake succeeds or fails.
		startReading();

		// EOR mode negotiation: check the received option bytes and answer
		setReadTimeout(connector.getConnectTimeout());
		setWriteTimeout(connector.getConnectTimeout());
		try {
			byte[] buf = new byte[12];
			read(buf, 0, buf.length, true);
			// i runs from 6 to 11 and is compared with RECV_EXTRA[0] to RECV_EXTRA[5].
			for (int i = 6; buf.length > i; i ++) {
				if (RECV_EXTRA[i - 6] != buf[i]) {
					throw new IOException("Invalid EOR MODE SETUP : " + Hex.encodeHexString(buf));
				}
			}
			write(SEND_EXTRA, 0, SEND_EXTRA.length, true);
		} catch (Throwable t) {
			// A mismatch, a timeout or any other failure closes the session before the error is
			// rethrown, so a half-negotiated connection is not kept.
			close();
			throw t;
		} finally {
			stopReading();
		}
	}

	@Override
	protected final boolean isActivated() {
		return activated;
	}

	@Override
	protected Object readData(AdapterParameter param) throws Exception {
		// Holds the raw bytes as received, still escaped, including the final delimiter pair.
		List<Byte> readBuffer = new LinkedList<Byte>();
		// Counts every 0xFF in the message so far, not just the current run; each escaped pair
		// adds two, so only its parity matters.
		int escapeCount = 0;
		byte b;
		for (;;) {
			try {
				b = read();
			} catch (SocketTimeoutException ste) {
				// On a timeout, the bytes buffered so far are dumped in their escaped form before
				// the exception propagates.
				if (!readBuffer.isEmpty()) {
					byte[] buf = new byte[readBuffer.size()];
					Iterator<Byte> iterator = readBuffer.iterator();
					for (int i = 0; buf.length > i; i ++) {
						b = iterator.next();
						buf[i] = b;
					}
					dumpRead(param, buf, 0, 0, buf.length);
				}
				throw ste;
			}
			readBuffer.add(b);
			// Parity decides the case: after an even count every earlier 0xFF is part of an
			// escaped pair, so 0xEF is data. After an odd count the last 0xFF is unpaired and 0xEF
			// completes the delimiter. So FF FF EF keeps EF as data, while FF EF ends the message.
			if (DELIMITER[0] == b) {
				// ESCAPE
				escapeCount ++;
			} else if (DELIMITER[1] == b && 1 == (escapeCount & 1)) {
				// FOUND DELIMITER
				escapeCount ++;
				// Half the 0xFF count is dropped, plus the delimiter's 0xEF: each escaped pair
				// yields one byte and the final delimiter pair yields none. E.g. body 41 FF FF 42 +
				// FF EF buffers 6 bytes with count 4, giving 6-2-1 = 3 bytes, 41 FF 42.
				byte[] buf = new byte[readBuffer.size() - (escapeCount >> 1) - 1];
				// Each copied 0xFF has its escape twin skipped by the extra next(). The loop stops
				// at buf.length, so the delimiter pair is never copied.
				Iterator<Byte> iterator = readBuffer.iterator();
				for (int i = 0; buf.length > i; i ++) {
					b = iterator.next();
					buf[i] = b;
					if (DELIMITER[0] == b) {
						iterator.next();
					}
				}
				dumpRead(param, buf, 0, buf.length, -1);
				return buf;
			}
			// Runs after every byte that is not the delimiter, using the unescaped size so a
			// doubled 0xFF counts once toward the connector's limit.
			connector.validatePacketSize(this, adapter, readBuffer.size() - (escapeCount >> 1));
		}
	}

	@Override
	protected void writeData(Object buf, AdapterParameter param) throws Exception {
		if (null != buf) {
			dumpWrite(param, (byte[])buf, 0, ((byte[])buf).length);
			// Body 41 FF goes out as 41 FF FF and is followed by the delimiter FF EF.
			for (int i = 0; ((byte[])buf).length > i; i ++) {
				if (ESCAPE[0] == ((byte[])buf)[i]) {
					write(ESCAPE, 0, 1, false);
				}
				write((byte[])buf, i, 1, false);
			}
			write(DELIMITER, 0, DELIMITER.length, true);
		} else {
			// A null payload is only logged; no delimiter is sent.
			dumpWrite(param, (byte[])buf, 0, 0);
		}
	}
}
