/*
 * Supplies the instance type "iGate" to the inherited initialization listener.
 */
package com.quaredex.igate.context;

public class IGateInitializeListener extends InitializeListener {

	protected String getInstanceType() {
		return "iGate";
	}
}
