// Stand-in for SAP JCo's JCoServerContextInfo: what listeners are told about the call that failed.
package com.sap.conn.jco.server;

/**
 * The server call a listener is told about.
 */
public interface JCoServerContextInfo {
}
