// Stand-in for SAP JCo's JCoServerRequestHandler: handles one function call arriving at a server.
package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

/**
 * Handles function calls: reads the request and fills the response before returning.
 */
public interface JCoServerRequestHandler {
	/** Handles one call; an exception thrown fails the caller's call. */
	void handleRequest(JCoServerContext serverCtx, JCoRequest request, JCoResponse response) throws AbapException, AbapClassException;

	/** A stateful session ended (the stand-in's calls are stateless and end none). */
	void sessionClosed(JCoServerContext serverCtx, String message, boolean error);
}
