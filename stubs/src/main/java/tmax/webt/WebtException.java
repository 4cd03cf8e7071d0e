// Stand-in for TmaxSoft WebT's tmax.webt.WebtException (a TP error with its number).
package tmax.webt;

/**
 * A failed Tmax call; the TP error number tells why (11 service failed, 12 system, 13 timeout).
 */
public class WebtException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int tpError;

	/**
	 * An error with its TP error number.
	 */
	public WebtException(int tpError, String message) {
		super(message);
		this.tpError = tpError;
	}

	/**
	 * The TP error number.
	 */
	public int getTPError() {
		return tpError;
	}
}
