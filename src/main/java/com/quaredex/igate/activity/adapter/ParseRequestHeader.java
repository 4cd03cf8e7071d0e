/*
 * Parses the interface request header from an adapter call. It prefers the already converted
 * payload and falls back to the raw request data. It then builds a converter for the adapter from
 * that payload and fills a newly created header record.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class ParseRequestHeader extends AbstractActivity {

	public ParseRequestHeader(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... params) throws IGateException {
		// params[1] carries the adapter context, while params[0] serves as the output slot for the
		// parsed header record.
		AdapterParameter adapterParameter = (AdapterParameter) params[1];

		Object request = adapterParameter.getConverted();
		if (null == request) {
			request = adapterParameter.getRequestData();
		}
		MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(adapterParameter.getAdapter(), request);

		Record requestHeaderRecord = MessageBeans.SINGLETON.messageBuilder.createInterfaceRequestHeader(messageConverter, null, logger);
		// The record is placed in params[0] before parsing, so the caller already holds it if
		// parse throws.
		params[0] = requestHeaderRecord;

		messageConverter.parse(requestHeaderRecord, logger);
		return 0;
	}

}
