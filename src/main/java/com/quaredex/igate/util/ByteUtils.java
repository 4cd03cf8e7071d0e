package com.quaredex.igate.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

public class ByteUtils {
	private static final char[] hex = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };

	/**
	 * 
	 * <pre>
	 * byte[] 를 16진수로 변환
	 * </pre>
	 * 
	 * @param resultLength
	 * @param bytes
	 * @param offset
	 * @param length
	 * @return
	 */
	private static char[] hexEncode(int resultLength, byte[] bytes, int offset, int length) {
		final char[] result = new char[resultLength];
		int i = 0, Ix = 0, Cx = 0, Ax = 0;

		for (Ax = 0; length > Ax++;) {
			i = bytes[offset++];

			result[Ix++] = hex[(0xf0 & i) >> 4];
			result[Ix++] = hex[0xf & i];

			// a space after every 4 bytes
			if (4 == ++Cx && result.length > Ix) {
				result[Ix++] = (char) 0x20;
				Cx = 0;
			}
		}
		// Pads a short last line so the hex column keeps its fixed width, e.g. 36 chars for a dump
		// line.
		while (result.length > Ix)
			result[Ix++] = (char) 0x20;

		return result;
	}

	/**
	 * 
	 * <pre>
	 * 16진수의 문자를 byte[] 로 변환
	 * </pre>
	 * 
	 * @param rstString
	 * @return
	 */
	private static byte[] hexDecode(String rstString) {
		byte[] result = new byte[16], tmpResult = null;
		int i = 0, tmpIx = 0, Cx = 0, Ax = 0;
		int length = 0;

		length = rstString.length();

		while (result.length > i && length > tmpIx + 1) {
			Ax = tmpIx;
			int chA = rstString.charAt(Ax++);

			// A blank stops decoding, which is how the padding before the text column ends a line.
			if (Character.isWhitespace(chA))
				break;

			int chB = rstString.charAt(Ax++);

			// Assumes uppercase hex digits, as hexEncode writes; lowercase input decodes to wrong
			// values.
			result[i] = (byte) (chA >= 'A' ? ((chA - 'A') + 10) << 4 : ((chA - '0') << 4));
			result[i++] += (byte) (chB >= 'A' ? chB - 'A' + 10 : chB - '0');
			tmpIx = Ax;
			// skip the space after every 4 bytes
			if (4 == ++Cx) {
				Cx = 0;
				tmpIx++;
			}

		}
		// Trims the 16-byte buffer to the bytes actually read from a short line.
		if (i != result.length) {
			tmpResult = new byte[i];
			System.arraycopy(result, 0, tmpResult, 0, tmpResult.length);
			result = tmpResult;
		}

		return result;
	}

	/**
	 * 
	 * <pre>
	 * 입력된 byte[]를 Hex String으로 Dump
	 * </pre>
	 * 
	 * @param bytes
	 * @param offset
	 * @param length
	 * @return
	 */
	public static String hexDump(byte[] bytes, int offset, int length) {
		int adjustLength = 0 < length ? length - 1 : length;

		// Two hex digits per byte plus one space between each group of 4, e.g. 9 bytes give 18 +
		// 8/4 = 20 chars; zero length gives an empty string.
		return new String(hexEncode((length << 1) + (adjustLength / 4), bytes, offset, length));
	}

	/**
	 * 
	 * <pre>
	 * 입력된 byte[]를 Hex String으로 Dump
	 * </pre>
	 * 
	 * @param bytes
	 * @param offset
	 * @param length
	 * @param charset
	 * @return
	 */
	public static String hexDump(byte[] bytes, int offset, int length, String charset) {
		return hexDump(bytes, offset, length, Charset.forName(charset));
	}

	/**
	 * 
	 * <pre>
	 * 입력된 byte[]를 Hex String으로 Dump
	 * </pre>
	 * 
	 * @param bytes
	 * @param offset
	 * @param length
	 * @param charset
	 * @return
	 */
	public static String hexDump(byte[] bytes, int offset, int length, Charset charset) {
		int index = 0;
		StringBuffer sb = new StringBuffer();

		// Clamps the length to the end of the array; the offset itself is not checked.
		if (offset + length > bytes.length)
			length = bytes.length - offset;

		while (index < length) {
			int len = index + 16 <= length ? 16 : length - index;

			// 36 chars hold 16 bytes: 32 digits plus 4 spaces, with padding on short lines.
			sb.append(String.format("%9d | ", index)).append(hexEncode(36, bytes, offset + index, len)).append("| ");

			if (null != charset) {
				char[] tmpArray = null;
				
				try {
					tmpArray = new String(bytes, index + offset, len, charset).toCharArray();
				} catch (Throwable e) {
					// Undecodable text is replaced by blanks of the same count so the line still
					// prints.
					tmpArray = new char[len];
				}

				// Control characters become dots so the dump stays on one line per row.
				for (int ix = 0; tmpArray.length > ix; ix++)
					if (Character.isISOControl(tmpArray[ix]))
						tmpArray[ix] = (char) 0x2e;

				sb.append(tmpArray);
			}

			index += len;
			if (index < length)
				sb.append(System.lineSeparator());
		}

		return sb.toString();
	}

	/**
	 * 
	 * <pre>
	 * 입력된 byte[]를 Hex String으로 Dump
	 * </pre>
	 * 
	 * @param bytes
	 * @param charset
	 * @return
	 */
	public static String hexDump(byte[] bytes, String charset) {
		return hexDump(bytes, 0, bytes.length, Charset.forName(charset));
	}

	/**
	 * 
	 * <pre>
	 * 입력된 byte[]를 Hex String으로 Dump
	 * </pre>
	 * 
	 * @param bytes
	 * @param charset
	 * @return
	 */
	public static String hexDump(byte[] bytes, Charset charset) {
		return hexDump(bytes, 0, bytes.length, charset);
	}

	/**
	 * 
	 * <pre>
	 * dump String을 ByteArray 로 변환
	 * </pre>
	 * 
	 * @param rstString
	 * @return
	 */
	public static byte[] hexDumpDecode(String rstString) {
		LinkedList<byte[]> result = new LinkedList<byte[]>();
		int tmIx = 0, arrIx = 0, Ax = 0, length = 0;

		length = rstString.length();
		// Each line's hex column begins two chars after its first '|', skipping "| ".
		while (length > Ax && 0 <= (arrIx = rstString.indexOf('|', Ax))) {
			// The text column is included in the substring; hexDecode stops at the first space
			// after the hex.
			Ax = rstString.indexOf(System.lineSeparator(), arrIx + 1);
			if (0 > Ax)
				Ax = length;

			byte[] resultT = hexDecode(rstString.substring(arrIx + 2, Ax));

			tmIx += resultT.length;
			result.add(resultT);
		}

		byte[] resultT = new byte[tmIx];
		int CxP = 0;

		for (Iterator<byte[]> listX = result.iterator(); listX.hasNext();) {
			byte[] subArray = listX.next();

			System.arraycopy(subArray, 0, resultT, CxP, subArray.length);
			CxP += subArray.length;
		}

		return resultT;
	}

	public static byte[] generateData(String pattern, String charSet) throws Exception {
		// Matches tokens like ${0x0D0A}; the reluctant quantifier still extends to the closing
		// brace, and an odd digit count makes decodeHex throw.
		final Pattern byteRegExp = Pattern.compile("\\$\\{0x\\p{XDigit}{2,}?\\}");
		final Matcher byteMatch = byteRegExp.matcher(pattern);
		final ByteArrayOutputStream output = new ByteArrayOutputStream(pattern.length());
		int offset, start = 0;

		while (byteMatch.find(start)) {
			offset = start;
			start = byteMatch.start();
			String dumpString = byteMatch.group();
			int length = dumpString.length();

			// Literal text between tokens is encoded with the given charset, hex tokens are
			// written as raw bytes.
			output.write(pattern.substring(offset, start).getBytes(charSet));
			start += length;
			// strip "${0x" and "}"
			dumpString = dumpString.substring(4, length - 1);
			output.write(Hex.decodeHex(dumpString.toCharArray()));
		}
		output.write(pattern.substring(start).getBytes(charSet));

		return output.toByteArray();
	}

}
