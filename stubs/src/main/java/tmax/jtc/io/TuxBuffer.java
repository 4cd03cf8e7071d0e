// Stand-in for TmaxSoft JTC's tmax.jtc.io.TuxBuffer (a Tuxedo typed buffer).
package tmax.jtc.io;

import tmax.webt.io.WebtBufferImpl;

/**
 * A Tuxedo typed buffer: CARRAY (type 4) or field buffer (type 2), with a Tuxedo header.
 */
public abstract class TuxBuffer extends WebtBufferImpl {
	private static final long serialVersionUID = 1L;

	protected TuxBuffer(int bufferType, String charset) {
		super(bufferType, charset, new TuxHeader());
	}

	@Override
	public TuxHeader getHeader() {
		return (TuxHeader) header;
	}
}
