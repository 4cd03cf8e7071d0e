// Stand-in for SAP JCo's JCoException.
package com.sap.conn.jco;

/**
 * A JCo failure with its group. The stand-in raises 101 for an unknown destination or server
 * name, 102 when no started server answers for the destination's system and 126 when the server's
 * handler failed.
 */
public class JCoException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int group;

	/**
	 * @param group error group
	 * @param message text; for an unknown function, its name
	 */
	public JCoException(int group, String message) {
		this(group, message, null);
	}

	JCoException(int group, String message, Throwable cause) {
		super("(" + group + ") " + message, cause);
		this.group = group;
	}

	/** Error group. */
	public int getGroup() {
		return group;
	}
}
