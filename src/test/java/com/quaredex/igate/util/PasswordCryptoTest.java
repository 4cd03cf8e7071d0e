/*
 * Round-trips a password through Password after Crypto.init sets a serial and
 * PasswordCrypto.initialize registers the handler. The encrypted form has the {IGT} prefix and
 * hides the text, an unprefixed value decrypts to itself, and switching the serial makes
 * decryption throw IllegalArgumentException.
 */
package com.quaredex.igate.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.imanager.password.Password;

import org.junit.jupiter.api.Test;

/**
 * {IGT} passwords through the registered PasswordCrypto.
 */
class PasswordCryptoTest {

	@Test
	void igtPasswordRoundTrip() {
		Crypto.init("TEST-SERIAL");
		new PasswordCrypto().initialize();
		String crypted = Password.encrypt("s3cret");
		assertTrue(crypted.startsWith("{IGT}") && !crypted.contains("s3cret"));
		assertEquals("s3cret", Password.decrypt(crypted));
		// A value without the prefix is returned unchanged.
		assertEquals("plain", Password.decrypt("plain"));
		// another serial cannot read it
		Crypto.init("OTHER-SERIAL");
		assertThrows(IllegalArgumentException.class, () -> Password.decrypt(crypted));
	}
}
