// Stand-in for SAP JCo's JCoDestination: a client connection setting to the stand-in SAP system.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Named client settings (jco.client.*, jco.destination.*) for calls into the SAP system at
 * jco.client.ashost. It is its own monitor; the stand-in opens no connections, so the
 * connection list is empty and the counts are those of calls running.
 */
public class JCoDestination implements JCoDestinationMonitor {
	private final String name;
	final Properties properties;
	private final JCoRepository repository;
	private int used, maxUsed;
	private volatile long lastActivity = System.currentTimeMillis();

	JCoDestination(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
		this.repository = new JCoRepository(name);
	}

	/** jco.client.ashost. */
	public String getApplicationServerHost() {
		return properties.getProperty("jco.client.ashost");
	}

	/** Fails with group 101 once the destination's settings are gone. */
	public void ping() throws JCoException {
		// Only checks that the settings still exist; JCo's ping opens a connection to the system.
		Environment.getDestinationProperties(name);
		lastActivity = System.currentTimeMillis();
	}

	/** Function metadata of the SAP system. */
	public JCoRepository getRepository() throws JCoException {
		return repository;
	}

	/** This destination's figures. */
	public JCoDestinationMonitor getMonitor() {
		return this;
	}

	synchronized void begin() {
		maxUsed = Math.max(maxUsed, ++used);
		lastActivity = System.currentTimeMillis();
	}

	synchronized void end() {
		--used;
	}

	@Override
	public int getPoolCapacity() {
		return Integer.parseInt(properties.getProperty("jco.destination.pool_capacity", "1"));
	}

	@Override
	public synchronized int getUsedConnectionCount() {
		return used;
	}

	@Override
	public int getPooledConnectionCount() {
		return 0;
	}

	@Override
	public synchronized int getMaxUsedCount() {
		return maxUsed;
	}

	@Override
	public int getPeakLimit() {
		return Integer.parseInt(properties.getProperty("jco.destination.peak_limit", "0"));
	}

	@Override
	public int getWaitingThreadCount() {
		return 0;
	}

	@Override
	public long getLastActivityTimestamp() {
		return lastActivity;
	}

	@Override
	public List<JCoConnectionData> getConnectionsData() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return name;
	}
}
