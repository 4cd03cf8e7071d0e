package com.quaredex.igate.util;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Channel reads and writes that go on until the buffer has no room or data left.
 */
public class NIOUtils {

	/**
	 * Reads until the buffer is full.
	 *
	 * @param channel the channel
	 * @param buffer the buffer, filled from its position to its limit
	 * @throws EOFException when the channel ends first
	 */
	public static void readFully(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			// read returns -1 at end of stream, while 0 only means no bytes this time and the loop
			// tries again.
			if (0 > channel.read(buffer))
				throw new EOFException();
		}
	}

	/**
	 * Writes all the remaining bytes of the buffer.
	 *
	 * @param channel the channel
	 * @param buffer the buffer, written from its position to its limit
	 */
	public static void writeFully(WritableByteChannel channel, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			// One write may take fewer bytes than remain, so it repeats until the position reaches
			// the limit.
			channel.write(buffer);
		}
	}
}
