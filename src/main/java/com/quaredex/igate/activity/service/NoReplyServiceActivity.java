/*
 * Service activity for adapters that send without a reply: the response mode is recorded as 'N'
 * and not synchronous. sendRequest optionally updates the request context through the adapter's
 * telegram handler, sends via an adapter event, and then raises a "response.read" event itself,
 * with no response data, no exception and no ack.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Service;

public class NoReplyServiceActivity extends AbstractAdapterServiceActivity
{

	public NoReplyServiceActivity(Activity meta)
	{
		super(meta);
	}

	public boolean isSingleton()
	{
		return true;
	}

	protected boolean isResponseSync(AdapterParameter adapterParameter, Service serviceMeta, Record request)
	{
		transactionContextBean.setContext("-Tran-Service-Response", 'N');
		return false;
	}
	
	protected void sendRequest(AdapterParameter adapterParameter) throws IGateException
	{
		String telegramHandlerId;
		TelegramHandler telegramHandler;
		
		telegramHandlerId = ((Adapter)MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId())).getTelegramHandler();
		// The telegram handler is optional; without one, the request is sent with no context
		// update.
		if(null != telegramHandlerId) {
			telegramHandler = (TelegramHandler)MessageBeans.SINGLETON.activityManager.getActivity(telegramHandlerId);
			telegramHandler.updateRequestContext(adapterParameter);
		}
		try {
			AdapterManagerBean.onEvent(adapterParameter);
		}
		catch(Throwable e)
		{
			MonitoringManager.serviceEnd(adapterParameter, true, e instanceof IGateException && ((IGateException)e).timeout);
			throw e;
		}
		adapterParameter.setAdapterEvent("response.read");
		adapterParameter.setReply(false);
		adapterParameter.setException(null);
		adapterParameter.setServiceAck(false);
		// The end timestamp is set to the request start, so the recorded response time is zero.
		adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestStartTimestamp());
		adapterParameter.setResponseData(null);
		AdapterManagerBean.onEvent(adapterParameter);
	}

}
