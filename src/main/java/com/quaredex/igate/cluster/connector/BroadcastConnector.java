package com.quaredex.igate.cluster.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.PullConnector;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Inbound connector for the requests that ClusterChannel broadcasts: they are queued by
 * pushAdapterParameter and executed by the pull loop.
 */
public class BroadcastConnector extends PullConnector {

	/**
	 * No capacity is given, so offer returns at once without waiting for the pull loop.
	 */
	private final LinkedBlockingQueue<AdapterParameter> queue = new LinkedBlockingQueue<>();

	public BroadcastConnector(Connector connectorMeta, Adapter adapter) throws Exception {
		super(connectorMeta, adapter);
	}

	/**
	 * Queues a broadcast request.
	 */
	public void pushAdapterParameter(AdapterParameter adapterParameter) {
		queue.offer(adapterParameter);
	}

	@Override
	protected AdapterParameter pullAdapterParameter(Map<String, Object> context) {
		try {
			// The one-second poll lets the loop notice idleness; an interrupt is treated like an
			// empty poll.
			return queue.poll(1000L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/**
	 * Ends the loop when it was idle for a second; the next check starts a new one.
	 */
	@Override
	protected boolean closeAdapterParameter(Map<String, Object> context, AdapterParameter adapterParameter, Throwable throwable) {
		// A null parameter means the poll timed out; any request, failed or not, keeps the loop
		// running.
		return null == adapterParameter;
	}
}
