// Stand-in for SAP JCo's DestinationDataProvider: the application's source of destination settings.
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Gives the settings of a destination by name. The stand-in reads them on every lookup, so change events
 * are not needed; it never calls setDestinationDataEventListener.
 */
public interface DestinationDataProvider {
	/** Settings of the name; DataProviderException when there are none. */
	Properties getDestinationProperties(String destinationName) throws DataProviderException;

	/** Whether the provider sends change events. */
	boolean supportsEvents();

	/** Listener for change events. */
	void setDestinationDataEventListener(DestinationDataEventListener listener);
}
