// Stand-in for TmaxSoft WebT's tmax.webt.WebtAttribute (the TP flags of a call).
package tmax.webt;

/**
 * The TP flags of a call.
 */
public class WebtAttribute {
	private final int flags;

	/**
	 * Attributes with the given TP flags.
	 */
	public WebtAttribute(int flags) {
		this.flags = flags;
	}

	/**
	 * The TP flags.
	 */
	public int getFlags() {
		return flags;
	}
}
