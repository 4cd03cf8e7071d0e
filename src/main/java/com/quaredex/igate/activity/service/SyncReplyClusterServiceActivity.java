/*
 * For sync-reply interfaces, pushes the request onto a queue and blocks on the shared notice until
 * a NoticeResponseMessage arrives under a pair key; for other interfaces it only pushes and
 * returns. The pair key comes from the adapter's telegram handler or, without one, from a random
 * UUID. It is stored in the transaction context together with response mode 'T'. When the service
 * timeout is blank, the adapter's "response.timeout" property is used instead.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.NoticeResponseMessage;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.notice.Notice;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Service;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class SyncReplyClusterServiceActivity extends AbstractAdapterServiceActivity
{
	protected final Notice<String> notice;
	
	public SyncReplyClusterServiceActivity(Activity meta)
	{
		super(meta);
		this.notice = (Notice<String>)Context.getApplicationContext().getBean("notice");
	}

	public boolean isSingleton()
	{
		return true;
	}
	
	protected String getServiceTimeout(AdapterParameter adapterParameter, Service serviceMeta, Record request) throws IGateException
	{
		String timeout;
		
		timeout = super.getServiceTimeout(adapterParameter, serviceMeta, request);
		// A blank inherited timeout falls back to the adapter property, which defaults to an empty
		// string.
		if(StringUtils.isBlank(timeout))
			return ((Adapter)MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId())).getProperty("response.timeout", StringUtils.EMPTY);
		else
			return timeout;
	}
	
	protected void sendRequest(AdapterParameter adapterParameter) throws IGateException
	{
		IGateActivityException exception;
		TelegramHandler telegramHandler;
		String pairKey;
		String telegramHandlerId;
		NoticeResponseMessage noticeResponseMessage;
		
		telegramHandler = null;
		pairKey = null;
		
		// Only sync-reply interfaces get a pair key; otherwise pairKey stays null and the wait
		// below is skipped.
		if(transactionContextBean.isSyncReplyInterface())
		{
			telegramHandlerId = ((Adapter)MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId())).getTelegramHandler();
			if(null != telegramHandlerId)
				telegramHandler = (TelegramHandler)MessageBeans.SINGLETON.activityManager.getActivity(telegramHandlerId);
			pairKey = getPairKey(adapterParameter, telegramHandler);
			// The key is registered before the push and removed again if the push throws.
			notice.add(pairKey);
			transactionContextBean.setContext("-Tran-Service-Response", 'T');
			transactionContextBean.setContext("-Tran-Service-Notice-Key", pairKey);
			adapterParameter.setRequestStartTimestamp(new Date());
		}
		try {
			AdapterManagerBean.push(adapterParameter, 4);
		}
		catch(Throwable e)
		{
			if(null != pairKey)
				notice.remove(pairKey);
			throw e;
		}
		if(null != pairKey)
		{
			// Waits up to the service timeout; the result is used without a null check.
			noticeResponseMessage = (NoticeResponseMessage)notice.wait(pairKey, adapterParameter.getServiceTimeout());
			
			// Without reply data, the failure is classified by timestamps. A set end means timeout
			// and a set start means the read phase: end>0 and start>0 gives EGRT0206, end>0 only
			// gives EGRT0207, start>0 only gives EGRT0204, and neither gives EGRT0205. Only the
			// two timeout cases set the timeout flag.
			if(null == noticeResponseMessage.replyData)
			{
				if(0 < noticeResponseMessage.responseEndTimestamp)
				{
					if(0 < noticeResponseMessage.responseStartTimestamp)
						exception = new IGateActivityException(getId(), "EGRT0206", 
								"[EGRT0206] Timeout on reading the service {1} of the adapter {0}", 
								new Object[] {adapterParameter.getAdapterId(), adapterParameter.getService().getServiceId()});
					else
						exception = new IGateActivityException(getId(), "EGRT0207", 
								"[EGRT0207] Timeout on writing the service {1} of the adapter {0}", 
								new Object[] {adapterParameter.getAdapterId(), adapterParameter.getService().getServiceId()});
					exception.timeout = true;
				}
				else
				{
					if(0 < noticeResponseMessage.responseStartTimestamp)
						exception = new IGateActivityException(getId(), "EGRT0204", 
								"[EGRT0204] Error on reading the service {1} of the adapter {0}", 
								new Object[] {adapterParameter.getAdapterId(), adapterParameter.getService().getServiceId()});
					else
						exception = new IGateActivityException(getId(), "EGRT0205", 
								"[EGRT0205] Error on writing the service {1} of the adapter {0}", 
								new Object[] {adapterParameter.getAdapterId(), adapterParameter.getService().getServiceId()});
				}
				throw exception;
			}
			// Copies the reply into the parameter. It then updates the response context through
			// the handler, or clears "-Tran-Service-Fail" when there is no handler, before raising
			// the response.read event.
			noticeResponseMessage.setResponse(adapterParameter);
			if(null != telegramHandler)
				telegramHandler.updateResponseContext(adapterParameter);
			else
				transactionContextBean.setContext("-Tran-Service-Fail", null);
			adapterParameter.setAdapterEvent("response.read");
			AdapterManagerBean.onEvent(adapterParameter);
			
		}
	}
	
	protected String getPairKey(AdapterParameter adapterParameter, TelegramHandler telegramHandler) throws IGateException
	{
		// With a handler, the request context is updated before the key is taken; without one, a
		// new UUID gives each call its own key.
		if(null != telegramHandler) {
			telegramHandler.updateRequestContext(adapterParameter);
			return telegramHandler.getPairKey(adapterParameter, true);
		}
		else
			return UUID.randomUUID().toString();
	}
}
