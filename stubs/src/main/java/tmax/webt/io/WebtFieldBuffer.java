// Stand-in for TmaxSoft WebT's tmax.webt.io.WebtFieldBuffer (an FDL field buffer).
package tmax.webt.io;

/**
 * A field buffer (type 2) whose keys come from an FDL key table.
 */
public class WebtFieldBuffer extends WebtBufferImpl {
	private static final long serialVersionUID = 1L;

	/**
	 * An empty field buffer; text values are encoded with the charset.
	 */
	public WebtFieldBuffer(String charset) {
		super(2, charset, new WebtHeader());
	}
}
