// Stand-in for TmaxSoft JTC's tmax.jtc.TuxServiceFailException (a service that answered TPFAIL, TP error 11).
package tmax.jtc;

import tmax.jtc.io.TuxBuffer;

/**
 * A service that failed its call (TP error 11).
 */
public class TuxServiceFailException extends TuxServiceException {
	private static final long serialVersionUID = 1L;

	/**
	 * A TPFAIL reply with its buffer.
	 */
	public TuxServiceFailException(String message, TuxBuffer reply) {
		super(11, message, reply);
	}
}
