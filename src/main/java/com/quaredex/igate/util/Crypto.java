package com.quaredex.igate.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher of the instance, keyed by the serial given to {@link #init(String)}: AES-GCM
 * with the SHA-256 of the serial as key, and a random 12-byte IV ahead of each cipher text.
 */
public class Crypto {

	private static final int IV_LENGTH = 12;

	/**
	 * Volatile, so a key set by init on one thread is seen by encrypto and decrypto on others.
	 */
	private static volatile SecretKeySpec key;

	/**
	 * Sets the key.
	 *
	 * @param serial the serial the key is made from
	 */
	public static void init(String serial) {
		try {
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(serial.getBytes(StandardCharsets.UTF_8)), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param data plain bytes
	 * @return IV and cipher text
	 */
	public static byte[] encrypto(byte[] data) {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on each call, because reusing an IV with the same key under GCM breaks
		// both secrecy and integrity.
		new SecureRandom().nextBytes(iv);
		// the IV, then the cipher text with its 16-byte tag
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + data.length + 16);
		try {
			// The 16 extra bytes match the 128-bit tag set in cipher(). For example, 5 plain bytes
			// give 12 + 5 + 16 = 33 bytes.
			cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data, 0, data.length, out, IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	/**
	 * @param data IV and cipher text, as {@link #encrypto(byte[])} gives
	 * @return plain bytes
	 */
	public static byte[] decrypto(byte[] data) {
		try {
			return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			// A cipher text that was altered or made under another key fails the tag check and is
			// reported here.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @param text plain text
	 * @return Base64 of the encrypted UTF-8 bytes
	 */
	public static String encrypto(String text) {
		return Base64.getEncoder().encodeToString(encrypto(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @param text Base64 text, as {@link #encrypto(String)} gives
	 * @return plain text
	 */
	public static String decrypto(String text) {
		return new String(decrypto(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, byte[] iv) {
		if (null == key)
			throw new IllegalStateException("Crypto is not initialized");
		try {
			// A new Cipher is made on each call because Cipher objects are not thread-safe.
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, key, new GCMParameterSpec(128, iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
