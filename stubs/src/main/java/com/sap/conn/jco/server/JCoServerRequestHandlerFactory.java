// Stand-in for SAP JCo's JCoServerRequestHandlerFactory.
package com.sap.conn.jco.server;

/**
 * Gives the handler of a function call arriving at a server.
 */
public interface JCoServerRequestHandlerFactory {
	/** The handler for the function. */
	JCoServerRequestHandler getCallHandler(JCoServerContext serverCtx, String functionName);
}
