package com.quaredex.igate.cluster.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.session.AbstractInboundSession;

/**
 * Inbound session (session.class) of a BroadcastConnector: the request arrived whole with the broadcast that
 * ClusterChannel received, and a broadcast has no caller to answer.
 */
public class BroadcastSession extends AbstractInboundSession {

	/**
	 * Evaluated once when the class is initialized; a later change to the activation is not seen.
	 */
	private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.Cluster");

	public BroadcastSession(InBoundConnector connector, AdapterParameter adapterParameter) {
		super(connector, adapterParameter);
	}

	@Override
	protected String identifyId() {
		return getRemoteAddr();
	}

	@Override
	protected boolean isActivated() {
		return activated;
	}

	/**
	 * The broadcast carried the request data.
	 */
	@Override
	protected void doReadRequest(AdapterParameter param) {
	}

	/**
	 * No caller waits for an answer.
	 */
	@Override
	protected void doWriteResponse(AdapterParameter param) {
	}

	/**
	 * Nothing is held open by this session.
	 */
	@Override
	public void close() {
	}
}
