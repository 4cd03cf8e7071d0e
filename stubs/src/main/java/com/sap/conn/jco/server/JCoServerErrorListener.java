// Stand-in for SAP JCo's JCoServerErrorListener.
package com.sap.conn.jco.server;

/**
 * Told of an Error thrown while a server handled a call.
 */
public interface JCoServerErrorListener {
	/** An Error ended the call on the connection. */
	void serverErrorOccurred(JCoServer server, String connectionID, JCoServerContextInfo serverCtx, Error error);
}
