/*
 * Base activity for writing a reply through an adapter. It can first compose response data from a
 * record. It then lets the adapter's telegram handler, if one is configured, update the response
 * context. Finally it marks the parameter as a response write that carries any throwable and
 * passes it to the subclass's executeAdapter.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.rule.activity.AbstractActivity;

public abstract class AbstractReply extends AbstractActivity {

	public AbstractReply(Activity meta) {
		super(meta);
	}
	
	@Override
	public int execute(Object... args) throws Exception {
		
		AdapterParameter adapterParameter = (AdapterParameter)args[0];
		Throwable throwable = (Throwable)args[2];
		
		// args[1] is an optional record; when it is null, any response data already set on the
		// parameter is kept unchanged.
		if (null != args[1]) {
			MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(adapterParameter.getAdapter(), null);
			messageConverter.composeInterfaceResponse(adapterParameter.getInterface(), (Record)args[1], logger);
			
			adapterParameter.setResponseData(messageConverter.getComposeValue());
		}
		
		// This check runs after composing, so the handler sees both freshly composed data and data
		// set earlier; it is skipped when there is no response data.
		if (null != adapterParameter.getResponseData()) {
			Adapter adapter = (Adapter)MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId());
			String telegramHandlerId = adapter.getTelegramHandler();
			
			// Adapters without a telegram handler id send the response without any context update.
			if (null != telegramHandlerId) {
				TelegramHandler telegramHandler =
						(TelegramHandler)MessageBeans.SINGLETON.activityManager.getActivity(telegramHandlerId);
				
				telegramHandler.updateResponseContext(adapterParameter);
			}
		}
		
		adapterParameter.setAdapterEvent("response.write");
		// args[2] may be null when the reply carries no error.
		adapterParameter.setException(throwable);
		
		executeAdapter(adapterParameter);
		
		return 0;
	}

	protected abstract void executeAdapter(AdapterParameter adapterParameter) throws Exception;
}
