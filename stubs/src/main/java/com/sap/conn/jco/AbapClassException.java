// Stand-in for SAP JCo's AbapClassException: a class-based ABAP exception raised by a server handler.
package com.sap.conn.jco;

/**
 * Class-based ABAP exception a server function handler raises, wrapping its cause.
 */
public class AbapClassException extends Exception {
	private static final long serialVersionUID = 1L;

	/** @param cause the failure reported to the caller */
	public AbapClassException(Exception cause) {
		super(null == cause ? null : cause.toString(), cause);
	}
}
