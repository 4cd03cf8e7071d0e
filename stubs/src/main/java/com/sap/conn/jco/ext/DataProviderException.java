// Stand-in for SAP JCo's DataProviderException.
package com.sap.conn.jco.ext;

/**
 * Raised by a data provider that cannot give the properties asked for.
 */
public class DataProviderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** Why the provider failed. */
	public enum Reason {
		/** No or unusable settings for the name. */
		INVALID_CONFIGURATION
	}

	private final Reason reason;

	/**
	 * @param reason why
	 * @param cause underlying failure, or null
	 */
	public DataProviderException(Reason reason, Throwable cause) {
		super(String.valueOf(reason), cause);
		this.reason = reason;
	}

	/** Why the provider failed. */
	public Reason getReason() {
		return reason;
	}
}
