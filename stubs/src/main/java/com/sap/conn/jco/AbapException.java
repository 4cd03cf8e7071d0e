// Stand-in for SAP JCo's AbapException: an ABAP exception raised by a server function handler.
package com.sap.conn.jco;

/**
 * ABAP exception a server function handler raises to its caller.
 */
public class AbapException extends Exception {
	private static final long serialVersionUID = 1L;

	/** @param message exception text */
	public AbapException(String message) {
		super(message);
	}
}
