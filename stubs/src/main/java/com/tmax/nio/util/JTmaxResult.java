// Stand-in for TmaxSoft JTmax's com.tmax.nio.util.JTmaxResult (a service's reply: success or failure, codes, buffer).
package com.tmax.nio.util;

import tmax.webt.WebtBuffer;

/**
 * The reply of a JTmax service.
 */
public class JTmaxResult {
	/** The service succeeded. */
	public static final int TPSUCCESS = 0;
	/** The service failed. */
	public static final int TPFAIL = 1;

	private final int rval;
	private final int rcode;
	private final int failcode;
	private final WebtBuffer result;

	/**
	 * A reply with no fail code.
	 */
	public JTmaxResult(int rval, int rcode, WebtBuffer result) {
		this(rval, rcode, 0, result);
	}

	/**
	 * A reply with its fail code (the TP error the client gets).
	 */
	public JTmaxResult(int rval, int rcode, int failcode, WebtBuffer result) {
		this.rval = rval;
		this.rcode = rcode;
		this.failcode = failcode;
		this.result = result;
	}

	/** TPSUCCESS or TPFAIL. */
	public int getRval() {
		return rval;
	}

	/** The user code. */
	public int getRcode() {
		return rcode;
	}

	/** The fail code. */
	public int getFailcode() {
		return failcode;
	}

	/** The reply buffer. */
	public WebtBuffer getResult() {
		return result;
	}
}
