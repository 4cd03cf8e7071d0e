// Stand-in for TmaxSoft JTC's tmax.jtc.io.TuxFieldBuffer (a Tuxedo field buffer with a field table).
package tmax.jtc.io;

import tmax.jtc.util.TuxFieldTable;

/**
 * A Tuxedo field buffer; keys are the field table's ids.
 */
public class TuxFieldBuffer extends TuxBuffer {
	private static final long serialVersionUID = 1L;
	/**
	 * An empty field buffer of the table (the table is the caller's to name fields by).
	 */
	public TuxFieldBuffer(TuxFieldTable fieldTable) {
		super(2, null);
	}
}
