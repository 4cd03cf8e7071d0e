package com.quaredex.igate.util;

import com.quaredex.igate.exception.IGateException;

import java.io.UnsupportedEncodingException;

public class StringCodec {
	/**
	 * 
	 * <pre>
	 * 반 폭 문자를 전각 문자로 변환
	 * </pre>
	 * 
	 * @param source
	 * @return
	 */
	public static char[] convToFullwidth(char[] source) {
		char ch;

		// Converts the given array in place and returns that same array.
		for (int ix = 0; source.length > ix; ix++) {
			// Printable ASCII 0x21..0x7E maps by a fixed shift to U+FF01..U+FF5E, e.g. 'A' 0x41
			// becomes 0xFF21; space maps to the ideographic space U+3000.
			if (0x7e >= (ch = source[ix]))
				if (0x20 < ch)
					source[ix] = (char) (ch + 0xFF01 - 0x21);
				else if (0x20 == ch)
					source[ix] = (char) 0x3000;
		}

		return source;
	}

	/**
	 * 
	 * <pre>
	 * 전각 문자를 반폭 문자로 변환
	 * </pre>
	 * 
	 * @param source
	 * @return
	 */
	public static char[] convToHalfwidth(char[] source) {
		char ch;

		for (int ix = 0; source.length > ix; ix++) {
			// Inverse of convToFullwidth: U+FF01..U+FF5E shift back to 0x21..0x7E and U+3000
			// becomes a space; the array is changed in place.
			if (0xff5e >= (ch = source[ix]))
				if (0xff00 < ch)
					source[ix] = (char) (ch - 0xFF01 + 0x21);
				else if (0x3000 == ch)
					source[ix] = (char) 0x20;
		}

		return source;
	}

	/**
	 * 
	 * <pre>
	 * 입력된 byte[]를 charset 적용하여 변환
	 * </pre>
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 * @param charset
	 * @return
	 * @throws IGateException
	 */
	public static String decode(byte[] buffer, int offset, int length, String charset) throws IGateException {
		// An unknown charset name is rethrown as IGateException with code EGCO0010.
		try {
			return new String(buffer, offset, length, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IGateException(e, "EGCO0010", "[EGCO0010] Unsupported Encoding {0}", charset);
		}
	}

	/**
	 * 
	 * <pre>
	 * 입력된 String 을 byte[] 로 변환
	 * </pre>
	 * 
	 * @param str
	 * @param charset
	 * @return
	 * @throws IGateException
	 */
	public static byte[] encode(String str, String charset) throws IGateException {
		try {
			return str.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new IGateException(e, "EGCO0010", "[EGCO0010] Unsupported Encoding {0}", charset);
		}
	}
}
