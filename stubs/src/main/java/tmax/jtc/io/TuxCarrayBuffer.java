// Stand-in for TmaxSoft JTC's tmax.jtc.io.TuxCarrayBuffer (a Tuxedo CARRAY buffer).
package tmax.jtc.io;

/**
 * A Tuxedo CARRAY buffer.
 */
public class TuxCarrayBuffer extends TuxBuffer {
	private static final long serialVersionUID = 1L;

	/**
	 * An empty CARRAY buffer.
	 */
	public TuxCarrayBuffer(String charset) {
		super(4, charset);
	}
}
