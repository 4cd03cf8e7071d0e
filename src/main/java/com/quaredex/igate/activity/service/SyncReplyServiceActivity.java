/*
 * Sends a request through an adapter, waits for its reply on the outbound connector, then fires
 * the response event and reports the outcome to monitoring. A telegram handler named in the
 * adapter meta, if there is one, updates the request context before sending and the response
 * context after a good reply. A reply failure rides on the adapter parameter and is rethrown only
 * after the response event and the monitoring call have run.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;

public class SyncReplyServiceActivity extends AbstractAdapterServiceActivity
{
	public SyncReplyServiceActivity(final Activity meta)
	{
		super(meta);
	}

	@Override
	public boolean isSingleton()
	{
		return true;
	}

	@Override
	protected void sendRequest(final AdapterParameter adapterParameter) throws IGateException
	{
		TelegramHandler telegramHandler = null;

		final Adapter adapter = (Adapter)MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId());
		final String telegramHandlerId = adapter.getTelegramHandler();
		if(null != telegramHandlerId)
		{
			telegramHandler = (TelegramHandler)MessageBeans.SINGLETON.activityManager.getActivity(telegramHandlerId);
			telegramHandler.updateRequestContext(adapterParameter);
		}

		try
		{
			AdapterManagerBean.onEvent(adapterParameter);
		}
		catch(final Throwable t)
		{
			// A failed send ends the service as failed here, since the reply steps below are
			// skipped. It is flagged as a timeout only for an IGateException with its timeout set.
			// Rethrowing t compiles because precise rethrow limits it to IGateException or
			// unchecked types.
			MonitoringManager.serviceEnd(adapterParameter, true, t instanceof IGateException && ((IGateException)t).timeout);
			throw t;
		}

		// Wait for the synchronous reply on the outbound connector
		((OutBoundConnector)adapterParameter.getConnector()).getReply(adapterParameter);
		final Throwable throwable = adapterParameter.getException();

		adapterParameter.setAdapterEvent("response.read");
		if(null == throwable && null != telegramHandler)
		{
			telegramHandler.updateResponseContext(adapterParameter);
		}
		else
		{
			// Reached on a reply error, or when the adapter names no telegram handler.
			transactionContextBean.setContext("-Tran-Service-Fail", null);
		}

		adapterParameter.setServiceAck(false);
		AdapterManagerBean.onEvent(adapterParameter);

		MonitoringManager.serviceEnd(adapterParameter, null != throwable, throwable instanceof IGateException && ((IGateException)throwable).timeout);

		if(null == throwable)
		{
			return;
		}
		// The reply failure is rethrown under its own type.
		if(throwable instanceof IGateException)
		{
			throw (IGateException)throwable;
		}
		if(throwable instanceof RuntimeException)
		{
			throw (RuntimeException)throwable;
		}
		throw (Error)throwable;
	}
}
