// Stand-in for SAP JCo's JCoServerMonitor: thread and connection figures of a server.
package com.sap.conn.jco.monitor;

import com.sap.conn.jco.server.JCoServerState;

import java.util.List;

/**
 * Thread and connection figures of a server.
 */
public interface JCoServerMonitor {
	/** Worker threads alive now. */
	int getCurrentServerThreadCount();

	/** jco.server.worker_thread_count. */
	int getServerThreadCount();

	/** Most workers busy at once. */
	int getMaximumUsedServerThreadCount();

	/** Workers busy now. */
	int getUsedServerThreadCount();

	/** jco.server.connection_count while started, else 0. */
	int getCurrentConnectionCount();

	/** Same as getCurrentConnectionCount. */
	int getStatelessConnectionCount();

	/** Server state. */
	JCoServerState getState();

	/** Open connections. */
	List<JCoConnectionData> getConnectionsData();
}
