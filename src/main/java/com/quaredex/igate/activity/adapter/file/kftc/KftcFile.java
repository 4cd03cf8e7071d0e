/*
 * A base for KFTC file protocols that carry the password enciphered with a 16-character key
 * supplied by subclasses through getKey. Each character maps to a value from 0 to 35: digits 9 to
 * 0 become 0 to 9, and letters Z to A become 10 to 35. Text and key values are added modulo 36 to
 * encrypt and subtracted modulo 36 to decrypt, then mapped back. encryption builds the outgoing
 * password from file.password and the current date, and decryption recovers a received password
 * using the peer's organization code, user id and transmit time.
 */
package com.quaredex.igate.activity.adapter.file.kftc;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.password.Password;

public abstract class KftcFile extends AbstractFileProtocol {

	public KftcFile(Activity meta, boolean server) {
		super(meta, server);
		writeRetry = 3;
	}

	protected String encryption(long dttm) {
		// Only the first six characters of the decrypted file.password are used, and a shorter
		// password makes substring throw. The plain text is those six twice, then their first
		// four, upper-cased: ABC123 gives ABC123ABC123ABC1.
		String password = Password.decrypt(adapter.getProperty("file.password", (String) null)).substring(0, 6);

		StringBuffer pwdtelegramerror = new StringBuffer(password);
		pwdtelegramerror.append(password);
		pwdtelegramerror.append(password.substring(0, 4));

		// The key's date part is characters 2 to 7 of the current time formatted with
		// PatternUtils.dateFormatStandard.
		return encryption(pwdtelegramerror.toString().toUpperCase().toCharArray(), getKey(adapter.getProperty("file.organization", (String) null), adapter.getProperty("file.userId", (String) null), PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(2, 8)));
	}

	protected String decryption(Record data) {
		// The receiving key's six date characters are characters 2 and 3 of the current formatted
		// time, followed by the first four characters of the record's transmit field.
		return decryption(getPassword(data).toUpperCase().toCharArray(), getKey(getOrganizationCode(data), getUserId(data), PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(2, 4) + getTransmit(data).substring(0, 4)));
	}

	/**
	 * Must return at least as many characters as the text being enciphered, since both loops index
	 * the key by text position.
	 */
	protected abstract char[] getKey(String organization, String authentication, String dttm);

	protected String encryption(char[] plainBytes, char[] keyBytes) {
		char[] encrypted = new char[plainBytes.length];

		for (int idx = 0; encrypted.length > idx; idx++) {
			// Example: plain 1 maps to 8 and key A to 35; (8 + 35) % 36 = 7, which maps back to 2.
			encrypted[idx] = applyTable((applyTable(plainBytes[idx]) + applyTable(keyBytes[idx])) % 36);
		}

		return String.valueOf(encrypted);
	}

	protected String decryption(char[] cryptoBytes, char[] keyBytes) {
		char[] decrypted = new char[cryptoBytes.length];

		for (int idx = 0; decrypted.length > idx; idx++) {
			// Adding 36 keeps the difference non-negative. With cipher 2 (value 7) and key A
			// (value 35), (36 + 7 - 35) % 36 = 8, which recovers 1.
			decrypted[idx] = applyTable((36 + applyTable(cryptoBytes[idx]) - applyTable(keyBytes[idx])) % 36);
		}

		return String.valueOf(decrypted);
	}

	private int applyTable(char array) {
		// Digits map to 0x39 (the character 9) minus the digit, and other characters to 0x64 minus
		// their code, giving 10 for Z through 35 for A. Lower-case letters would give values above
		// 35, which is why callers upper-case their input.
		return Character.isDigit(array) ? 0x39 - array : 0x64 - array;
	}

	private char applyTable(int array) {
		// The inverse mapping: values below 10 become digits 9 down to 0, and values 10 to 35
		// become letters Z down to A.
		return 10 > array ? (char) (0x39 - array) : (char) ('Z' - array + 0xa);
	}

}
