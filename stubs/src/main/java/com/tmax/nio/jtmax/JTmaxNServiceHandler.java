// Stand-in for TmaxSoft JTmax's com.tmax.nio.jtmax.JTmaxNServiceHandler (the handle that sends a call's reply).
package com.tmax.nio.jtmax;

import tmax.webt.WebtBuffer;

/**
 * Sends the reply of one call.
 */
public interface JTmaxNServiceHandler {
	/**
	 * Replies with TPSUCCESS or TPFAIL, the user code, the fail code and the buffer.
	 */
	void serviceFinished(int rval, int rcode, int failcode, WebtBuffer result);
}
