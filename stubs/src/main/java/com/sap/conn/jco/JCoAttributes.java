// Stand-in for SAP JCo's connection attributes of a server call.
package com.sap.conn.jco;

/**
 * Attributes of the connection that carries a server call.
 */
public class JCoAttributes {
	private final String conversationId;

	/** @param conversationId id of the call's conversation */
	public JCoAttributes(String conversationId) {
		this.conversationId = conversationId;
	}

	/** CPIC conversation id of the call. */
	public String getCPICConversationID() {
		return conversationId;
	}

	@Override
	public String toString() {
		return "conversation=" + conversationId;
	}
}
