// Stand-in for TmaxSoft JTC's tmax.jtc.io.TuxHeader (a Tuxedo call header with the user return code).
package tmax.jtc.io;

import tmax.webt.io.WebtHeader;

/**
 * The service name and flags of a Tuxedo call, and the user return code of its reply.
 */
public class TuxHeader extends WebtHeader {
	private static final long serialVersionUID = 1L;
	private int returnCode;

	/** The service name. */
	public String getServiceName() {
		return svciName;
	}

	/** The user return code of the reply. */
	public int getReturnCode() {
		return returnCode;
	}

	/** Sets the user return code. */
	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
}
