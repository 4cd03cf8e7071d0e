// Stand-in for SAP JCo's ServerDataEventListener.
package com.sap.conn.jco.ext;

/**
 * Told by a server data provider that the settings of a name changed.
 */
public interface ServerDataEventListener {
	/** The settings of the name were removed or replaced. */
	void deleted(String serverName);
}
