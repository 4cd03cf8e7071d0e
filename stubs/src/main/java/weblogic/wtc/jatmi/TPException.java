// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TPException (a failed Tuxedo call with its TP error number).
package weblogic.wtc.jatmi;

/**
 * A failed Tuxedo call: the TP error number, the user code and the reply, if any.
 */
public class TPException extends Exception {
	private static final long serialVersionUID = 1L;
	/** A system error. */
	public static final int TPESYSTEM = 12;
	private final int tperrno;
	private final int tpurcode;
	private final Reply reply;

	/**
	 * An error with its number.
	 */
	public TPException(int tperrno, String message) {
		super(message);
		this.tperrno = tperrno;
		this.tpurcode = 0;
		this.reply = null;
	}

	/**
	 * An error with its number, user code and reply (the two other numbers are not kept here).
	 */
	public TPException(int tperrno, int detail, int tpurcode, int errdetail, Reply reply) {
		super("TP error " + tperrno);
		this.tperrno = tperrno;
		this.tpurcode = tpurcode;
		this.reply = reply;
	}

	/** The TP error number. */
	public int gettperrno() {
		return tperrno;
	}
}
