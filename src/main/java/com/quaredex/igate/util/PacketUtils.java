/*
 * Builds, reads, prepends, overwrites and strips length headers on packets. An encode character
 * picks the format. 'D' and 'd' are zero-padded decimal text in a charset, with 'd' trimmed when
 * parsed. 'B', 'S' and 'L' are 1-, 2- and 8-byte binary integers, and any other code, 'I'
 * included, is a 4-byte one. Binary headers are big- or little-endian. addLength and replaceLength
 * both build headers through generateLength, and parseLength reads the same formats back.
 */
package com.quaredex.igate.util;

import com.quaredex.igate.repository.meta.Adapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketUtils {

	public static final char LENGTH_ENCODE_DEC = 'D';
	public static final char LENGTH_ENCODE_DEC2 = 'd';
	public static final char LENGTH_ENCODE_BYTE = 'B';
	public static final char LENGTH_ENCODE_SHORT = 'S';
	public static final char LENGTH_ENCODE_INT = 'I';
	public static final char LENGTH_ENCODE_LONG = 'L';

	/**
	 * Decimal forms decode with the adapter's charset, so 'd' parses " 12" as 12 where 'D' would
	 * throw. Binary forms are read from offset 0 of an 8-byte buffer, so b may hold at most 8
	 * bytes, and fewer bytes than the format needs makes the get throw.
	 */
	public static int parseLength(Adapter adapter, char encode, byte[] b) throws Exception {
		if (LENGTH_ENCODE_DEC == encode) {
			return Integer.parseInt(new String(b, adapter.getCharset()));
		} else if (LENGTH_ENCODE_DEC2 == encode) {
			return Integer.parseInt(new String(b, adapter.getCharset()).trim());
		} else {
			ByteBuffer byteBuffer = ByteBuffer.allocate(8);
			byteBuffer.order(Adapter.ENDIAN_BIG == adapter.getEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			byteBuffer.clear();
			byteBuffer.put(b);
			byteBuffer.flip();
			int length;
			switch (encode) {
			case LENGTH_ENCODE_BYTE :
				length = (int)byteBuffer.get(0);
				// Byte and short headers are read as unsigned: byte 0xC8 reads as -56 and becomes
				// 200, and short 0xFFFE reads as -2 and becomes 65534.
				if (0 > length) {
					length += 256;
				}
				break;
			case LENGTH_ENCODE_SHORT :
				length = (int)byteBuffer.getShort(0);
				if (0 > length) {
					length += 65536;
				}
				break;
			case LENGTH_ENCODE_LONG :
				// The long is narrowed to int, keeping only its low 32 bits.
				length = (int)byteBuffer.getLong(0);
				break;
			default :
				length = (int)byteBuffer.getInt(0);
				break;
			}
			return length;
		}
	}

	/**
	 * len matters only for decimal forms, where it sets the padded width: len 4 and length 37 give
	 * "0037", and wider values keep all their digits. Binary width comes from encode, and
	 * narrowing casts apply, so 300 encoded as 'B' becomes the single byte 0x2C.
	 */
	public static byte[] generateLength(String charset, char endian, char encode, int len, int length) throws Exception {
		if (0 > length) {
			throw new IllegalArgumentException("Invalid length");
		}
		byte[] lengthBuffer;
		if (LENGTH_ENCODE_DEC == encode || LENGTH_ENCODE_DEC2 == encode) {
			lengthBuffer = String.format("%0" + len + "d", length).getBytes(charset);
		} else {
			ByteBuffer byteBuffer = ByteBuffer.allocate(8);
			byteBuffer.order(Adapter.ENDIAN_BIG == endian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			byteBuffer.clear();
			switch (encode) {
			case LENGTH_ENCODE_BYTE :
				byteBuffer.put((byte)length);
				break;
			case LENGTH_ENCODE_SHORT :
				byteBuffer.putShort((short)length);
				break;
			case LENGTH_ENCODE_LONG :
				byteBuffer.putLong((long)length);
				break;
			default :
				byteBuffer.putInt(length);
				break;
			}
			// flip sets the limit to the bytes actually put, so lengthBuffer has exactly the
			// encoded width.
			byteBuffer.flip();
			lengthBuffer = new byte[byteBuffer.limit()];
			byteBuffer.get(lengthBuffer);
		}
		return lengthBuffer;
	}

	public static byte[] addLength(String charset, char endian, char encode, int len, int compensation, byte[] packet) throws Exception {
		// The header counts the packet length minus compensation, so it can exclude bytes the peer
		// does not count.
		byte[] lengthBuffer = generateLength(charset, endian, encode, len, packet.length - compensation);
		byte[] ret = new byte[lengthBuffer.length + packet.length];
		System.arraycopy(lengthBuffer, 0, ret, 0, lengthBuffer.length);
		System.arraycopy(packet, 0, ret, lengthBuffer.length, packet.length);
		return ret;
	}

	public static void replaceLength(String charset, char endian, char encode, int len, int compensation, byte[] packet, int offset) throws Exception {
		// Binary codes force len to their byte width. Decimal and unknown codes keep the caller's
		// len. The header value is the bytes after the header minus compensation: a 20-byte packet
		// with offset 2, len 4 and compensation 0 gets 14, written in place at offset.
		switch (encode) {
		case LENGTH_ENCODE_BYTE :
			len = 1;
			break;
		case LENGTH_ENCODE_SHORT :
			len = 2;
			break;
		case LENGTH_ENCODE_INT :
			len = 4;
			break;
		case LENGTH_ENCODE_LONG :
			len = 8;
			break;
		}
		byte[] lengthBuffer = generateLength(charset, endian, encode, len, packet.length - offset - len - compensation);
		System.arraycopy(lengthBuffer, 0, packet, offset, lengthBuffer.length);
	}

	public static byte[] removeLength(char encode, int len, byte[] packet) {
		// The header width is chosen as in replaceLength. The first len bytes are dropped into a
		// new array, and packet itself is left unchanged.
		switch (encode) {
		case LENGTH_ENCODE_BYTE :
			len = 1;
			break;
		case LENGTH_ENCODE_SHORT :
			len = 2;
			break;
		case LENGTH_ENCODE_INT :
			len = 4;
			break;
		case LENGTH_ENCODE_LONG :
			len = 8;
			break;
		}
		byte[] ret = new byte[packet.length - len];
		System.arraycopy(packet, len, ret, 0, ret.length);
		return ret;
	}
}
