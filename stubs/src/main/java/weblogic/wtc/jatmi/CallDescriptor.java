// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.CallDescriptor (the descriptor of an asynchronous call).
package weblogic.wtc.jatmi;

/**
 * The descriptor of a call awaiting its reply.
 */
public class CallDescriptor {
	/** The descriptor number on its connection. */
	public final int cd;

	/**
	 * A descriptor.
	 */
	public CallDescriptor(int cd) {
		this.cd = cd;
	}
}
