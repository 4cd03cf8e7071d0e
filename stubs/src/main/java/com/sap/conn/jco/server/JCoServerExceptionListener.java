// Stand-in for SAP JCo's JCoServerExceptionListener.
package com.sap.conn.jco.server;

/**
 * Told of an exception thrown while a server handled a call.
 */
public interface JCoServerExceptionListener {
	/** An exception ended the call on the connection. */
	void serverExceptionOccurred(JCoServer server, String connectionID, JCoServerContextInfo serverCtx, Exception exception);
}
