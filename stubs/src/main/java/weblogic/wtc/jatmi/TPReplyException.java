// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TPReplyException (a service's failed reply, with the reply).
package weblogic.wtc.jatmi;

/**
 * A service that replied with a failure.
 */
public class TPReplyException extends TPException {
	private static final long serialVersionUID = 1L;

	/**
	 * A failed reply with its number, user code and reply.
	 */
	public TPReplyException(int tperrno, int detail, int tpurcode, int errdetail, Reply reply) {
		super(tperrno, detail, tpurcode, errdetail, reply);
	}
}
