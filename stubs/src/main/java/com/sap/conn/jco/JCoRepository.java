// Stand-in for SAP JCo's JCoRepository: function metadata of the stand-in SAP system, seen by one destination.
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoRepositoryMonitor;

import java.util.Collections;
import java.util.List;

/**
 * Function templates and requests of the SAP system, as read by one destination. It is its own
 * monitor.
 */
public class JCoRepository implements JCoRepositoryMonitor {
	private final String name;
	private volatile long lastAccess = System.currentTimeMillis();

	JCoRepository(String name) {
		this.name = name;
	}

	/** Name of the destination the repository reads through. */
	public String getName() {
		return name;
	}

	/** Template of the function, or null when the SAP system has no such function. */
	public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
		lastAccess = System.currentTimeMillis();
		return SapSystem.functions().get(functionName);
	}

	/** An empty request for the function, or null when the SAP system has no such function. */
	public JCoRequest getRequest(String functionName) throws JCoException {
		JCoFunctionTemplate template = getFunctionTemplate(functionName);
		return null == template ? null : new JCoRequest(template);
	}

	/** This repository's figures. */
	public JCoRepositoryMonitor getMonitor() {
		return this;
	}

	@Override
	public long getLastAccessTimestamp() {
		return lastAccess;
	}

	@Override
	public long getLastRemoteQueryTimestamp() {
		return lastAccess;
	}

	@Override
	public int getFunctionMetaDataCount() {
		return SapSystem.functions().size();
	}

	@Override
	public int getTypeMetaDataCount() {
		return SapSystem.types().size();
	}

	@Override
	public int getClassMetaDataCount() {
		return 0;
	}

	@Override
	public List<String> getDestinationIDs() {
		return Collections.singletonList(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
