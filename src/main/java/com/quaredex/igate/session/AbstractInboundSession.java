/*
 * Base session for connections accepted by an inbound connector. The constructor fixes the remote
 * address once. It uses the parameter's address, or the connector's socket address when that is
 * null. It then points the parameter back at the connector and this session. Outbound request and
 * response calls throw UnsupportedOperationException.
 */
package com.quaredex.igate.session;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.connector.InBoundConnector;

public abstract class AbstractInboundSession extends AbstractSession {

	protected final InBoundConnector connector;
	
	private String remoteAddress;

	public AbstractInboundSession(InBoundConnector connector, AdapterParameter adapterParameter) {
		super(connector);
		this.connector = connector;
		this.remoteAddress = adapterParameter.getRemoteAddr();
		if (null == this.remoteAddress) {
			this.remoteAddress = connector.getSocketAddress();
		}
		// These links are set before any subclass code runs, so handlers reading the parameter
		// already see this session.
		adapterParameter.setConnector(connector);
		adapterParameter.setSession(this);
	}

	@Override
	protected String identifyRemoteAddress() {
		return remoteAddress;
	}
	
	@Override
	public Connector getConnector() {
		return connector;
	}

	public void writeRequest(AdapterParameter param, long timeout) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void readResponse(AdapterParameter param, long timeout) throws Exception {
		throw new UnsupportedOperationException();
	}
}
