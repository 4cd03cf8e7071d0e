// Stand-in for SAP JCo's JCoDestinationManager: destinations by name, from the registered provider.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Gives destinations by name. A destination is kept while the provider returns the same settings
 * object for its name, so its monitor figures accumulate; new settings give a new destination.
 */
public final class JCoDestinationManager {
	private static final Map<String, JCoDestination> destinations = new HashMap<>();

	private JCoDestinationManager() {
	}

	/**
	 * The destination of the name; JCoException group 101 when the provider has no settings for
	 * it.
	 */
	public static synchronized JCoDestination getDestination(String name) throws JCoException {
		Properties properties = Environment.getDestinationProperties(name);
		JCoDestination destination = destinations.get(name);
		if (null == destination || destination.properties != properties)
			destinations.put(name, destination = new JCoDestination(name, properties));
		return destination;
	}
}
