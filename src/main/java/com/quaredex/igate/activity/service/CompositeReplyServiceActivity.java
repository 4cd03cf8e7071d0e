/*
 * Sends a request through an outbound connector and handles a two-stage answer: an acknowledgement
 * read synchronously from the connector, then, for interfaces that are not ack-reply ones, a final
 * response delivered later through the shared notice under a pair key. sendRequest registers that
 * pair key, or swaps in a request context via the telegram handler, before sending, and undoes it
 * when the send fails, the reply is not an ack, or the connector reports an error. Outcomes are
 * reported through adapter events and MonitoringManager.serviceEnd. pushRequest marks the
 * parameter as expecting a response ack before the parent pushes it.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.NoticeResponseMessage;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.RequestContext;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.notice.Notice;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;

import java.util.Date;

public class CompositeReplyServiceActivity extends AbstractAdapterServiceActivity
{
	/**
	 * Shared notice bean from the application context; a pair key is added to it before sending so
	 * the final response can later be waited for under that key.
	 */
	protected final Notice<String> notice;
	
	public CompositeReplyServiceActivity(Activity meta)
	{
		super(meta);
		this.notice = (Notice<String>)Context.getApplicationContext().getBean("notice");
	}

	public boolean isSingleton()
	{
		return true;
	}
	protected void sendRequest(AdapterParameter adapterParameter) throws IGateException
	{
		NoticeResponseMessage noticeResponseMessage;
		boolean isDummyReply;
		Throwable throwable;
		TelegramHandler telegramHandler;
		String pairKey;
		RequestContext originalRequestContext;
		// Chooses the bookkeeping: ack-reply interfaces keep the request context in the telegram
		// handler and return after the ack, while the others register the pair key in the notice
		// and wait.
		isDummyReply = transactionContextBean.isAckReplyInterface();
		originalRequestContext = null;
		telegramHandler = (TelegramHandler)MessageBeans.SINGLETON.activityManager.getActivity(
				((Adapter)MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId())).getTelegramHandler());
		
		telegramHandler.updateRequestContext(adapterParameter);
		// Runs after updateRequestContext, so any context that call updates is in place when the
		// key is built.
		pairKey = telegramHandler.getPairKey(adapterParameter, true);
		// The earlier request context is kept so restoreRequestContext can put it back on the
		// failure paths below.
		if(!isDummyReply)
			notice.add(pairKey);
		else
			originalRequestContext = telegramHandler.putRequestContext(adapterParameter, pairKey);
		// If the send throws, the registration is undone, the service end is reported as an error
		// with the IGateException timeout flag, and the original throwable is rethrown.
		try {
			AdapterManagerBean.onEvent(adapterParameter);
		}
		catch(Throwable e)
		{
			if(!isDummyReply)
				notice.remove(pairKey);
			else
				telegramHandler.restoreRequestContext(adapterParameter, pairKey, originalRequestContext);
			MonitoringManager.serviceEnd(adapterParameter, true, e instanceof IGateException && ((IGateException)e).timeout);
			throw e;
		}
		((OutBoundConnector)adapterParameter.getConnector()).getReply(adapterParameter);
		
		// getReply leaves any connector failure on the parameter instead of throwing, so it is
		// read back here.
		throwable = adapterParameter.getException();
		adapterParameter.setAdapterEvent("response.read");
		if(null == throwable) {
			telegramHandler.updateResponseContext(adapterParameter);
			if(telegramHandler.isAck(adapterParameter)) {
				adapterParameter.setServiceAck(true);
				AdapterManagerBean.onEvent(adapterParameter);
				if(!isDummyReply) {
					try {
						// The wait covers both timeouts added together, e.g. a service timeout of
						// 30000 and a read timeout of 5000 give 35000.
						noticeResponseMessage = (NoticeResponseMessage)notice.wait(pairKey, 
								adapterParameter.getServiceTimeout() + ((OutBoundConnector)adapterParameter.getConnector()).getReadTimeout());
						noticeResponseMessage.setResponse(adapterParameter);
					}
					catch(Throwable e)
					{
						// Failures from the wait or from setResponse are stored rather than
						// thrown, so the event and serviceEnd below still run; the stored failure
						// is rethrown at the end.
						adapterParameter.setException(e);
					}
					throwable = adapterParameter.getException();
					AdapterManagerBean.onEvent(adapterParameter);
					MonitoringManager.serviceEnd(adapterParameter, null != throwable,
							throwable instanceof IGateException && ((IGateException)throwable).timeout);
					if(null == throwable)
						return;
				} else {
					// Ack-reply interfaces finish after the ack: 'D' is recorded as the service
					// response mode and the request start time is saved against the pair key.
					transactionContextBean.setContext("-Tran-Service-Response", 'D');
					Date date = adapterParameter.getRequestStartTimestamp();
					if(null != date) telegramHandler.updateRequestTimestamp(pairKey, date);
					return;
				}
			} else {
				// A reply that is not an ack undoes the registration, raises a non-ack event and
				// returns normally, reporting no error.
				if(!isDummyReply)
					notice.remove(pairKey);
				else
					telegramHandler.restoreRequestContext(adapterParameter, pairKey, originalRequestContext);
				adapterParameter.setServiceAck(false);
				AdapterManagerBean.onEvent(adapterParameter);
				MonitoringManager.serviceEnd(adapterParameter, false, false);
				return;
			}
		} else {
			if(!isDummyReply)
				notice.remove(pairKey);
			else
				telegramHandler.restoreRequestContext(adapterParameter, pairKey, originalRequestContext);
			adapterParameter.setServiceAck(false);
			AdapterManagerBean.onEvent(adapterParameter);
			MonitoringManager.serviceEnd(adapterParameter, null != throwable,
					throwable instanceof IGateException && ((IGateException)throwable).timeout);
		}
		
		// The failure is held as a Throwable, so it is rethrown here under its own type.
		if(throwable instanceof IGateException)
			throw (IGateException)throwable;
		else if(throwable instanceof RuntimeException)
			throw (RuntimeException)throwable;
		else
			throw (Error)throwable;
	}

	@Override
	protected void pushRequest(AdapterParameter adapterParameter) throws IGateException {
		// Marks the parameter as expecting a response ack before the parent pushes it.
		adapterParameter.setResponseAck(true);
		super.pushRequest(adapterParameter);
	}
}
