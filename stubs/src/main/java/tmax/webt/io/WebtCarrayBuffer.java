// Stand-in for TmaxSoft WebT's tmax.webt.io.WebtCarrayBuffer (a CARRAY buffer of bytes).
package tmax.webt.io;

/**
 * A CARRAY buffer (type 4).
 */
public class WebtCarrayBuffer extends WebtBufferImpl {
	private static final long serialVersionUID = 1L;

	/**
	 * An empty CARRAY buffer.
	 */
	public WebtCarrayBuffer(String charset) {
		super(4, charset, new WebtHeader());
	}
}
