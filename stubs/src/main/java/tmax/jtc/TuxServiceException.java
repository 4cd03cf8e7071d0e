// Stand-in for TmaxSoft JTC's tmax.jtc.TuxServiceException (a service's failed reply, with its buffer and user code).
package tmax.jtc;

import tmax.jtc.io.TuxBuffer;

/**
 * A failed reply of a Tuxedo service, with the TP error number, the reply buffer and the user
 * code. It is unchecked: services throw it from any depth.
 */
public class TuxServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int tpError;
	private final TuxBuffer reply;
	private int urcode;

	/**
	 * A failure with its TP error number and reply buffer.
	 */
	public TuxServiceException(int tpError, String message, TuxBuffer reply) {
		super(message);
		this.tpError = tpError;
		this.reply = reply;
	}

	/** The TP error number. */
	public int getTPError() {
		return tpError;
	}

	/** Sets the user code. */
	public void setUrcode(int urcode) {
		this.urcode = urcode;
	}
}
