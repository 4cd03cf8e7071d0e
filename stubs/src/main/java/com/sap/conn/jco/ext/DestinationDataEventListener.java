// Stand-in for SAP JCo's DestinationDataEventListener.
package com.sap.conn.jco.ext;

/**
 * Told by a destination data provider that the settings of a name changed.
 */
public interface DestinationDataEventListener {
	/** The settings of the name were removed or replaced. */
	void deleted(String destinationName);
}
