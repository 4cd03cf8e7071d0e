/*
 * Servlet converter for a JSON body: it sets the accepted type to application/json and hands the
 * "body" entry of the value object to a JSON body converter.
 */
package com.quaredex.igate.message.http;

import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;

import org.apache.hc.core5.http.ContentType;

/**
 * HTTP JSON 메시지 컨버터<br>
 * مُحوِّل رسائل HTTP JSON
 */
public class HttpJsonMessageConverter extends ServletMessageConverter {
	public HttpJsonMessageConverter(Adapter adapter, Object data) throws Exception {
		super(adapter, data);
	}

	@Override
	protected HttpBodyMessageConverter createBodyMessageConverter(Adapter adapter, ValueObject valueObject) throws Exception {
		accept = JsonBodyMessageConverter.CONTENT_TYPE;
		// ContentType.create with only a MIME type carries no charset, so the JSON converter is
		// given a null charset.
		return new JsonBodyMessageConverter(adapter, valueObject.get("body"), ContentType.create(accept));
	}
}
