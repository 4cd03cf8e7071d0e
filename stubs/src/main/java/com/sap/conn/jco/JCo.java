// Stand-in for SAP JCo's JCo entry class: holds the trace listeners, fed by the stand-in SAP system.
package com.sap.conn.jco;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * JCo environment: trace listeners.
 */
public final class JCo {
	private static final List<JCoTraceListener> listeners = new CopyOnWriteArrayList<>();

	private JCo() {
	}

	/**
	 * Adds a listener that receives every trace line with its level (1 error … 8 most detailed).
	 */
	public static void addTraceListener(JCoTraceListener listener) {
		listeners.add(listener);
	}

	static void trace(int level, String message) {
		for (JCoTraceListener listener : listeners)
			listener.trace(level, message);
	}
}
