// Stand-in for SAP JCo's JCoServerState.
package com.sap.conn.jco.server;

/**
 * States of a server.
 */
public enum JCoServerState {
	/** Not taking calls. */
	STOPPED,
	/** Registered at its SAP system, taking calls. */
	STARTED
}
