/*
 * Error for the inbound HTTP path that carries a status code and message for an error response,
 * always built with code EGSO0036. responseCode starts at 500, and both fields can be changed
 * through their setters.
 */
package com.quaredex.igate.session.http;

import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.repository.meta.Adapter;

public class IGateHttpResponseException extends IGateConnectorException {

	private static final long serialVersionUID = -3163961338543909116L;
	
	protected int responseCode = 500;
	protected String responseMessage;

	public IGateHttpResponseException(Connector connector, Adapter adapter,
			Object... args) {
		this(connector, adapter, null, args);
	}

	public IGateHttpResponseException(Connector connector, Adapter adapter,
			Throwable cause, Object... args) {
		super(connector, adapter, cause, "EGSO0036",
				"[EGSO0036] Error Response {2} at the session {1} on the connector {0}", args);
		// The third argument, placeholder {2}, becomes responseMessage: args (connectorId,
		// sessionId, "Not Found") give "Not Found". Fewer than three arguments leave it null.
		if (null != args && 3 <= args.length && null != args[2]) {
			this.responseMessage = args[2].toString();
		}
	}

	public int getResponseCode() {
		return this.responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	public String getResponseMessage() {
		return this.responseMessage;
	}
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

}
