// Stand-in for SAP JCo's ServerDataProvider: the application's source of server settings.
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Gives the settings of a server by name. The stand-in reads them on every lookup, so change events
 * are not needed; it never calls setServerDataEventListener.
 */
public interface ServerDataProvider {
	/** Settings of the name; DataProviderException when there are none. */
	Properties getServerProperties(String serverName) throws DataProviderException;

	/** Whether the provider sends change events. */
	boolean supportsEvents();

	/** Listener for change events. */
	void setServerDataEventListener(ServerDataEventListener listener);
}
