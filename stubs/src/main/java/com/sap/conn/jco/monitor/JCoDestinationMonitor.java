// Stand-in for SAP JCo's JCoDestinationMonitor: connection pool figures of a destination.
package com.sap.conn.jco.monitor;

import java.util.List;

/**
 * Pool figures of a destination.
 */
public interface JCoDestinationMonitor {
	/** jco.destination.pool_capacity. */
	int getPoolCapacity();

	/** Calls running now. */
	int getUsedConnectionCount();

	/** Idle pooled connections. */
	int getPooledConnectionCount();

	/** Most calls that ran at once. */
	int getMaxUsedCount();

	/** jco.destination.peak_limit. */
	int getPeakLimit();

	/** Threads waiting for a connection. */
	int getWaitingThreadCount();

	/** Last call, epoch ms. */
	long getLastActivityTimestamp();

	/** Open connections. */
	List<JCoConnectionData> getConnectionsData();
}
