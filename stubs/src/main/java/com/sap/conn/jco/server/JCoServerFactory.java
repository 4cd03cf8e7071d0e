// Stand-in for SAP JCo's JCoServerFactory: servers by name, from the registered provider.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;

/**
 * Makes servers from the settings the server data provider gives.
 */
public final class JCoServerFactory {
	private JCoServerFactory() {
	}

	/** A new, stopped server with the name's settings; JCoException group 101 when there are none. */
	public static JCoServer getServer(String name) throws JCoException {
		return new JCoServer(name, Environment.getServerProperties(name));
	}
}
