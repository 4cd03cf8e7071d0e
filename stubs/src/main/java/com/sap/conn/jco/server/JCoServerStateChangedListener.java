// Stand-in for SAP JCo's JCoServerStateChangedListener.
package com.sap.conn.jco.server;

/**
 * Told when a server starts or stops.
 */
public interface JCoServerStateChangedListener {
	/** The server went from oldState to newState. */
	void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}
