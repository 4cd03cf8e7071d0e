// Stand-in for TmaxSoft JTmax's com.tmax.nio.jtmax.JTmaxNServer (a Tmax server embedded in Java).
package com.tmax.nio.jtmax;

import java.io.IOException;

/**
 * A Tmax server that listens for WebT clients.
 */
public interface JTmaxNServer {
	/** Binds to this local address instead of all. */
	void setLoacalBindAddress(String address);

	/** How many calls may wait for a thread. */
	void setThreadPoolQSzie(int size);

	/** Starts listening. */
	void startServer() throws IOException;

	/** Stops listening. */
	void stopServer() throws IOException;

	/** Calls waiting for a thread. */
	int getWaitJobCnt();

	/** Threads of the pool. */
	int getCurrentThreadCnt();
}
