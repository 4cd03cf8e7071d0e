// Stand-in for TmaxSoft JTC's tmax.jtc.io.TuxCallDescripter (the descriptor of an asynchronous Tuxedo call).
package tmax.jtc.io;

import tmax.common.TPLink;

/**
 * The link and descriptor of a call awaiting its reply.
 */
public class TuxCallDescripter {
	/** The link the call went on. */
	public final TPLink link;
	/** The call descriptor. */
	public final int cd;

	/**
	 * A descriptor of a call on the link.
	 */
	public TuxCallDescripter(TPLink link, int cd) {
		this.link = link;
		this.cd = cd;
	}
}
