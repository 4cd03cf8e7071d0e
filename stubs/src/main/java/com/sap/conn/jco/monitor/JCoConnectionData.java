// Stand-in for SAP JCo's JCoConnectionData: one connection in a monitor's list (the stand-in lists none).
package com.sap.conn.jco.monitor;

/**
 * Data of one open connection of a destination or server.
 */
public interface JCoConnectionData {
	/** Protocol. */
	String getProtocol();

	/** Session id. */
	String getSessionId();

	/** Function module being run. */
	String getFunctionModuleName();

	/** Connection type. */
	String getConnectionType();

	/** SAP system id. */
	String getSystemID();

	/** ABAP host. */
	String getAbapHost();

	/** ABAP system number. */
	String getAbapSystemNumber();

	/** ABAP client. */
	String getAbapClient();

	/** ABAP user. */
	String getAbapUser();

	/** ABAP language. */
	String getAbapLanguage();

	/** Conversation id. */
	String getConvId();

	/** Application name. */
	String getApplicationName();

	/** Group name. */
	String getGroupName();

	/** Last activity, epoch ms. */
	long getLastActivityTimestamp();

	/** State text. */
	String getStateAsString();

	/** Thread name. */
	String getThreadName();

	/** Connection handle text. */
	String getConnectionHandleAsString();
}
