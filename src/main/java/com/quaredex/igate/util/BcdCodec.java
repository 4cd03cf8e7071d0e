package com.quaredex.igate.util;

/**
 * Packed BCD: two decimal digits a byte, high nibble first; an odd count of digits starts with a
 * zero nibble.
 */
public class BcdCodec {

	/**
	 * @param digits decimal digits, right-aligned into nDigits (missing ones are 0)
	 * @param nDigits number of digits to pack
	 * @return (nDigits + 1) / 2 bytes
	 */
	public static byte[] encoding(char[] digits, int nDigits) {
		byte[] buf = new byte[(nDigits + 1) >> 1];
		// nibble position of the first digit: 1 when a pad nibble leads
		int pad = nDigits & 1;
		for (int i = 0; nDigits > i; i++) {
			// Digits are read from the end of the array, so a negative index is a missing leading
			// digit packed as 0, and surplus leading digits are dropped. For example, "123" with
			// nDigits 4 gives 0x01 0x23.
			int ix = digits.length - nDigits + i;
			int d = 0 > ix ? 0 : Character.digit(digits[ix], 10);
			if (0 > d)
				throw new NumberFormatException("Invalid BCD digit [" + digits[ix] + "]");
			int n = i + pad;
			buf[n >> 1] |= (0 == (n & 1)) ? d << 4 : d;
		}
		return buf;
	}

	/**
	 * @param value non-negative value
	 * @param nDigits number of digits to pack
	 * @return (nDigits + 1) / 2 bytes
	 */
	public static byte[] encoding(int value, int nDigits) {
		return encoding(Integer.toString(value).toCharArray(), nDigits);
	}

	/**
	 * @param buf packed digits
	 * @param offset first byte
	 * @param nDigits number of digits to unpack
	 * @return the digits; a nibble above 9 gives its hex letter
	 */
	public static char[] decoding(byte[] buf, int offset, int nDigits) {
		char[] digits = new char[nDigits];
		int pad = nDigits & 1;
		for (int i = 0; nDigits > i; i++) {
			int n = i + pad;
			int b = buf[offset + (n >> 1)];
			// The byte is sign-extended when widened, so each nibble is masked to 0..15 before
			// conversion.
			digits[i] = Character.forDigit(0 == (n & 1) ? (b >> 4) & 0x0f : b & 0x0f, 16);
		}
		return digits;
	}
}
