// Stand-in for SAP JCo's JCoThroughput: call statistics of a server.
package com.sap.conn.jco;

/**
 * Call count and time (ms) of a server. The stand-in moves no bytes and does not marshal, so those
 * figures stay 0, and the handler time is the whole call time.
 */
public class JCoThroughput {
	long numCalls, totalTime;

	/** Calls handled. */
	public long getNumCalls() {
		return numCalls;
	}

	/** Always 0. */
	public long getMarshallTime() {
		return 0;
	}

	/** Always 0. */
	public long getUnmarshallTime() {
		return 0;
	}

	/** Always 0. */
	public long getMiddlewareTime() {
		return 0;
	}

	/** Same as getTotalTime. */
	public long getHandleRequestTime() {
		return totalTime;
	}

	/** Time of the calls, summed. */
	public long getTotalTime() {
		return totalTime;
	}

	/** Always 0. */
	public long getNumSentBytes() {
		return 0;
	}

	/** Always 0. */
	public long getNumReceivedBytes() {
		return 0;
	}
}
