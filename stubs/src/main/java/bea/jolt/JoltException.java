// Stand-in for BEA Jolt's bea.jolt.JoltException (a failed Jolt call with its error number).
package bea.jolt;

/**
 * A failed Jolt call; the error number is the Tuxedo TP error.
 */
public class JoltException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int errno;

	/**
	 * An error with its number.
	 */
	public JoltException(int errno, String message) {
		super(message);
		this.errno = errno;
	}

	/** The error number. */
	public int getErrno() {
		return errno;
	}
}
