// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.Ferror (an FML error).
package weblogic.wtc.jatmi;

/**
 * An FML field or occurrence that is not there.
 */
public class Ferror extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * An error with its message.
	 */
	public Ferror(String message) {
		super(message);
	}
}
