package com.quaredex.imanager.password;

/**
 * Static access to the password crypto that the application registers.
 */
public class Password {

	/**
	 * Volatile so a crypto registered on one thread is seen by the others.
	 */
	private static volatile IPasswordCrypto passwordCrypto;

	/**
	 * Registers the crypto used by the static methods.
	 */
	public static void setPasswordCrypto(IPasswordCrypto passwordCrypto) {
		Password.passwordCrypto = passwordCrypto;
	}

	/**
	 * Tells whether the value is already encrypted.
	 */
	public static boolean isCrypted(String password) {
		// Until setPasswordCrypto has been called, every static method here throws
		// NullPointerException.
		return passwordCrypto.isCrypted(password);
	}

	/**
	 * Returns the encrypted form of the plain value.
	 */
	public static String encrypt(String password) {
		return passwordCrypto.encrypt(password);
	}

	/**
	 * Returns the plain form of the value.
	 */
	public static String decrypt(String password) {
		return passwordCrypto.decrypt(password);
	}
}
