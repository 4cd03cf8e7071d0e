/*
 * Builds an SSH server configuration for a socket connector when the connector reports Starting,
 * and drops it when the connector reports Down. The configuration takes its host keys from a
 * keystore named in the connector properties, uses this class as the password checker, and offers
 * the repository-backed SFTP subsystem. Each finished configuration is kept in a static map keyed
 * by connector id, where getServerFactoryManager finds it. The code here only configures and
 * stores the server; it never starts it.
 */
package com.quaredex.igate.connector.sftp;

import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.connector.ConnectorStatusListener;
import com.quaredex.igate.connector.socket.ServerSocketConnector;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.text.StringSubstitutor;
import org.apache.sshd.server.ServerFactoryManager;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.SubsystemFactory;

public class SshdConnectorStatusListener implements ConnectorStatusListener, PasswordAuthenticator {
	public static final String SECURITY_KEYSTORE_PRIVATE_PASS = "socket.security.keyStore.privatePassword";

	/**
	 * Shared by all listeners. It is concurrent because onStatus writes to it while other code
	 * reads it through getServerFactoryManager.
	 */
	private static final Map<String, ServerFactoryManager> serverFactoryManagerMap =
			new ConcurrentHashMap<String, ServerFactoryManager>();

	/**
	 * Returns null if the connector has not reached Starting yet, or has already gone Down.
	 */
	public static ServerFactoryManager getServerFactoryManager(final AbstractConnector connector) {
		return serverFactoryManagerMap.get(connector.getId());
	}

	protected final ServerSocketConnector connector;

	public SshdConnectorStatusListener(final AbstractConnector connector) {
		// The connector must be a ServerSocketConnector, or the cast throws ClassCastException.
		this.connector = (ServerSocketConnector) connector;
	}

	@Override
	public void onStatus(final Connector.Status status) throws Exception {
		switch (status) {
		case Starting:
			final SshServer sshd = SshServer.setUpDefaultServer();

			// System properties in the path are replaced first, so "${user.home}/keys.jks"
			// resolves against the running JVM. try-with-resources closes the stream once the
			// keystore is loaded, because the key pair provider keeps the loaded KeyStore and not
			// the file.
			try(final FileInputStream fis = new FileInputStream(
					StringSubstitutor.replaceSystemProperties(
							connector.getProperty("socket.security.keyStore.path", null)))) {
				final String password = connector.getProperty("socket.security.keyStore.password", "changeit");
				final KeyStore keyStore = KeyStore.getInstance(connector.getProperty("socket.security.keyStore.type",
						KeyStore.getDefaultType()));

				keyStore.load(fis, password.toCharArray());

				// If no separate private-key password is set, the keystore password is used for
				// the private keys too.
				sshd.setKeyPairProvider(new SshdKeyPairProvider(keyStore, connector.getProperty(
						SECURITY_KEYSTORE_PRIVATE_PASS, password).toCharArray()));
			}

			sshd.setPasswordAuthenticator(this);
			sshd.setPort(22);
			sshd.setSubsystemFactories(createSubsystemFactories());

			// checkConfig is a non-public method of SshServer, so it is reached through
			// reflection. It checks the configuration before the server is stored.
			final Method method = SshServer.class.getDeclaredMethod("checkConfig");

			method.setAccessible(true);
			method.invoke(sshd);

			// Reaching Starting again for the same connector id replaces the earlier server
			// configuration.
			serverFactoryManagerMap.put(connector.getId(), sshd);
			break;
		case Down:
			serverFactoryManagerMap.remove(connector.getId());
			break;
		default:
			break;
		}
	}

	@Override
	public boolean authenticate(final String username, final String password, final ServerSession session) {
		// If "user.id" is unset, id is null and equals returns false, so every login is refused.
		// The same holds for "user.password" below.
		final String id = connector.getProperty("user.id", null);

		if (!username.equals(id)) {
			return false;
		}

		final String pass = connector.getProperty("user.password", null);

		return password.equals(pass);
	}

	protected List<SubsystemFactory> createSubsystemFactories() {
		return Arrays.asList(new SshdSftpSubsystemFactory(connector));
	}
}
