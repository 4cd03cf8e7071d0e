// Stand-in for SAP JCo's Environment: where the application registers its data providers.
package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoException;

import java.util.Properties;

/**
 * Holds the one destination and the one server data provider of the JVM.
 */
public final class Environment {
	private static volatile DestinationDataProvider destinationProvider;
	private static volatile ServerDataProvider serverProvider;

	private Environment() {
	}

	/** Whether a destination data provider is registered. */
	public static boolean isDestinationDataProviderRegistered() {
		return null != destinationProvider;
	}

	/** Registers the destination data provider; only one is allowed. */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		if (null != destinationProvider)
			throw new IllegalStateException("DestinationDataProvider already registered");
		destinationProvider = provider;
	}

	/** Whether a server data provider is registered. */
	public static boolean isServerDataProviderRegistered() {
		return null != serverProvider;
	}

	/** Registers the server data provider; only one is allowed. */
	public static synchronized void registerServerDataProvider(ServerDataProvider provider) {
		if (null != serverProvider)
			throw new IllegalStateException("ServerDataProvider already registered");
		serverProvider = provider;
	}

	/**
	 * For the stand-in: the destination's settings from the provider, or JCoException group 101.
	 */
	public static Properties getDestinationProperties(String name) throws JCoException {
		try {
			// With no provider registered, the null provider fails here and surfaces as group 101,
			// whereas JCo reads the settings from a <name>.jcoDestination file.
			return destinationProvider.getDestinationProperties(name);
		} catch (RuntimeException e) {
			throw new JCoException(101, "destination " + name + ": " + e);
		}
	}

	/**
	 * For the stand-in: the server's settings from the provider, or JCoException group 101.
	 */
	public static Properties getServerProperties(String name) throws JCoException {
		try {
			return serverProvider.getServerProperties(name);
		} catch (RuntimeException e) {
			throw new JCoException(101, "server " + name + ": " + e);
		}
	}
}
