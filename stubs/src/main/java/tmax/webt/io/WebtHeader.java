// Stand-in for TmaxSoft WebT's tmax.webt.io.WebtHeader (the header a call carries: service name and flags).
package tmax.webt.io;

import java.io.Serializable;

/**
 * The service name and TP flags of the call a buffer was sent with.
 */
public class WebtHeader implements Serializable {
	private static final long serialVersionUID = 1L;
	protected String svciName;
	protected int svciFlags;

	/**
	 * Sets the service name and flags; done by the client when it sends the buffer.
	 */
	public void setSvci(String svciName, int svciFlags) {
		this.svciName = svciName;
		this.svciFlags = svciFlags;
	}

	/**
	 * The service name.
	 */
	public String getSvciNameString() {
		return svciName;
	}

	/**
	 * The TP flags.
	 */
	public int getSvciFlags() {
		return svciFlags;
	}
}
