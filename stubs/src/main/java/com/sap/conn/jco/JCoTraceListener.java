// Stand-in for SAP JCo's JCoTraceListener.
package com.sap.conn.jco;

/**
 * Receives JCo trace lines.
 */
public interface JCoTraceListener {
	/**
	 * Called with the trace level (1 error … 8 most detailed) and the line.
	 */
	void trace(int level, String message);
}
