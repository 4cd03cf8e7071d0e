/*
 * Supplies "iMonitor" as the instance type for the inherited initialization listener.
 */
package com.quaredex.igate.context;

/**
 * '[iMonitor] Context'을 초기화하는 리스너.
 */
public class IMonitorInitializeListener extends InitializeListener {

	@Override
	protected String getInstanceType() {
		return "iMonitor";
	}

}
