// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.Reply (the reply of a Tuxedo call).
package weblogic.wtc.jatmi;

/**
 * A reply buffer with its user code.
 */
public interface Reply {
	/** The reply buffer. */
	TypedBuffer getReplyBuffer();

	/** The user code. */
	int gettpurcode();
}
