// Stand-in for TmaxSoft WebT's tmax.webt.WebtBufferException (a typed buffer error).
package tmax.webt;

/**
 * A typed buffer could not be read or written.
 */
public class WebtBufferException extends WebtException {
	private static final long serialVersionUID = 1L;

	/**
	 * An error with its TP error number.
	 */
	public WebtBufferException(int tpError, String message) {
		super(tpError, message);
	}
}
