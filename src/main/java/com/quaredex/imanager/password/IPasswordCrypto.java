package com.quaredex.imanager.password;

/**
 * Encrypts and decrypts stored passwords.
 */
public interface IPasswordCrypto {

	/**
	 * Tells whether the value is already encrypted.
	 */
	boolean isCrypted(String password);

	/**
	 * Returns the encrypted form of the plain value.
	 */
	String encrypt(String password);

	/**
	 * Returns the plain form of the value; a plain value comes back unchanged.
	 */
	String decrypt(String password);
}
