/*
 * Serves SSH host keys from an already loaded KeyStore. Every entry in the store becomes a key
 * pair: the public key comes from the entry's certificate, and the private key is read with one
 * shared pass phrase.
 */
package com.quaredex.igate.connector.sftp;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.sshd.common.keyprovider.AbstractKeyPairProvider;
import org.apache.sshd.common.session.SessionContext;

public class SshdKeyPairProvider extends AbstractKeyPairProvider {
	protected final KeyStore keyStore;
	protected final char[] privatePassPhrase;

	public SshdKeyPairProvider(final KeyStore keyStore, final char[] privatePassPhrase) throws Exception {
		this.keyStore = keyStore;
		this.privatePassPhrase = privatePassPhrase;
	}

	@Override
	public Iterable<KeyPair> loadKeys(final SessionContext session) throws IOException, GeneralSecurityException {
		final List<KeyPair> list = new LinkedList<KeyPair>();

		final Enumeration<String> aliases = keyStore.aliases();

		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();

			final KeyPair keyPair = new KeyPair(keyStore.getCertificate(alias).getPublicKey(), (PrivateKey)keyStore
					.getKey(alias, privatePassPhrase));

			list.add(keyPair);
		}

		return list;
	}
}
