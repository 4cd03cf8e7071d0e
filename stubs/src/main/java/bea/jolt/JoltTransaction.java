// Stand-in for BEA Jolt's bea.jolt.JoltTransaction (a transaction around Jolt calls, with its timeout).
package bea.jolt;

/**
 * The timeout of the calls made in it; the stand-in host has nothing to commit or roll back.
 */
public class JoltTransaction {
	final int timeout;

	/**
	 * A transaction with the timeout in seconds.
	 */
	public JoltTransaction(int timeout, JoltSession session) {
		this.timeout = timeout;
	}

	/** Ends the transaction. */
	public void commit() {
	}

	/** Ends the transaction. */
	public void rollback() {
	}
}
