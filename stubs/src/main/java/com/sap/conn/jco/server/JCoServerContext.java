// Stand-in for SAP JCo's JCoServerContext: the call a server handler is running.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoRepository;

/**
 * One stateless, synchronous call at a server, on its own connection.
 */
public class JCoServerContext implements JCoServerContextInfo {
	private final JCoServer server;
	private final String connectionId;

	JCoServerContext(JCoServer server, String connectionId) {
		this.server = server;
		this.connectionId = connectionId;
	}

	/** Id of the call's connection, unique in the JVM. */
	public String getConnectionID() {
		return connectionId;
	}

	/** Same as the connection id. */
	public String getSessionID() {
		return connectionId;
	}

	/** Transaction id: none for a synchronous call. */
	public String getTID() {
		return null;
	}

	/** The server's repository. */
	public JCoRepository getRepository() {
		return server.getRepository();
	}

	/** Always false. */
	public boolean isInTransaction() {
		return false;
	}

	/** Always false. */
	public boolean isStatefulSession() {
		return false;
	}

	/** Always "synchronous". */
	public String getCallType() {
		return "synchronous";
	}

	/** The server. */
	public JCoServer getServer() {
		return server;
	}

	/** Connection attributes. */
	public JCoAttributes getConnectionAttributes() {
		return new JCoAttributes(connectionId);
	}

	@Override
	public String toString() {
		return server + "/" + connectionId;
	}
}
