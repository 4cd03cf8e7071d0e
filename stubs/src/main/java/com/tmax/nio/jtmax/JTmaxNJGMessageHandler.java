// Stand-in for TmaxSoft JTmax's com.tmax.nio.jtmax.JTmaxNJGMessageHandler (what a JTmax server hands its calls to).
package com.tmax.nio.jtmax;

import javax.transaction.xa.Xid;

import tmax.webt.WebtBuffer;

/**
 * Receives the calls of a JTmax server.
 */
public interface JTmaxNJGMessageHandler {
	/**
	 * A call that wants no reply.
	 */
	void serviceExecute(int cliIndex, String serviceName, WebtBuffer request);

	/**
	 * A call answered through the service handler.
	 */
	void serviceExecute(int cliIndex, Xid xid, String serviceName, WebtBuffer request, JTmaxNServiceHandler serviceHandler);

	/**
	 * A client connection ended.
	 */
	void closeSession(int cliIndex);
}
