/*
 * Forwards an incoming request to the cluster through the application context's ClusterChannel
 * bean.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.cluster.ClusterChannel;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class BroadcastRequest extends AbstractActivity {
	protected final ClusterChannel clusterChannel = (ClusterChannel) Context.getApplicationContext().getBean(ClusterChannel.BEAN);

	public BroadcastRequest(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Expects args[0] as a String key and args[1] as the AdapterParameter whose remote address and
	 * request data are broadcast; always returns 0.
	 */
	@Override
	public int execute(Object... args) throws IGateException {
		AdapterParameter adapterParameter = (AdapterParameter) args[1];

		clusterChannel.broadcastRequest((String) args[0], adapterParameter.getRemoteAddr(), adapterParameter.getRequestData());

		return 0;
	}
}
