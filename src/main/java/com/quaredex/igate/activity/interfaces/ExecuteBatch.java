/*
 * Activity that reuses an adapter parameter to send a request write to the adapter of a named
 * service. Depending on whether the current transaction is a synchronous-reply interface, the
 * request is either handled at once in the calling thread or queued.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class ExecuteBatch extends AbstractActivity {

	protected final TransactionContextBean transactionContextBean;
	
	public ExecuteBatch(Activity activity) {
		super(activity);
		
		transactionContextBean = TransactionContextBean.getInstance();
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {

		String serviceId = (String)args[0];
		AdapterParameter adapterParameter = (AdapterParameter)args[1];

		// args[0] is the service id and args[1] is the parameter to reuse; the service's adapter
		// id then selects the adapter.
		Service service = (Service)MessageBeans.SINGLETON.serviceManager.get(serviceId);
		Adapter adapter = (Adapter)MessageBeans.SINGLETON.adapterManager.get(service.getAdapterId());
		
		adapterParameter.setAdapterId(adapter.getAdapterId());
		adapterParameter.setAdapter(adapter);
		adapterParameter.setAdapterEvent("request.write");
		adapterParameter.setService(service);
		// The response is not awaited, and any timestamps left on this parameter by an earlier
		// request are cleared.
		adapterParameter.setResponseSync(false);
		adapterParameter.setRequestStartTimestamp(null);
		adapterParameter.setRequestEndTimestamp(null);

		// Synchronous-reply transactions dispatch the event directly; all others push the
		// parameter to the adapter manager, passing 4.
		if (transactionContextBean.isSyncReplyInterface()) {
			AdapterManagerBean.onEvent(adapterParameter);
		} else {
			AdapterManagerBean.push(adapterParameter, 4);
		}
		
		return 0;
	}

}
