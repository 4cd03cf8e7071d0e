/*
 * Declares a session bound to a Connector and a remote address: it carries named properties,
 * exchanges requests and responses through an AdapterParameter, turns failures into
 * IGateConnectorException, and is given up with release.
 */
package com.quaredex.igate.session;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.repository.meta.Adapter;

public interface Session {
	public String getId();

	public Connector getConnector();
	
	public String getRemoteAddr();

	public void setAdapter(Adapter adapter);

	public Object getProperty(String name);

	public void setProperty(String name, Object value);

	public Object removeProperty(String name);

	public void readRequest(AdapterParameter parameter) throws Exception;

	public void writeResponse(AdapterParameter parameter) throws IGateConnectorException;

	/**
	 * The outbound pair, writeRequest and readResponse, takes a timeout, while the inbound pair,
	 * readRequest and writeResponse, does not.
	 */
	public void writeRequest(AdapterParameter parameter, long timeout) throws Exception;

	public void readResponse(AdapterParameter parameter, long timeout) throws Exception;

	public IGateConnectorException makeIGateConnectorException(final Throwable e, final boolean channelClose,
			final boolean writeRequest);

	public void release();
}
