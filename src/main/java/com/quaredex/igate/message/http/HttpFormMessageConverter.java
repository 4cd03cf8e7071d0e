/*
 * Servlet converter for form-encoded HTTP: it builds no body converter and only sets the accepted
 * type to application/x-www-form-urlencoded.
 */
package com.quaredex.igate.message.http;

import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;

/**
 * HTTP Form 메시지 컨버터<br>
 * مُحوِّل رسائل HTTP Form
 */
public class HttpFormMessageConverter extends ServletMessageConverter {
	public HttpFormMessageConverter(Adapter adapter, Object data) throws Exception {
		super(adapter, data);
	}

	@Override
	protected HttpBodyMessageConverter createBodyMessageConverter(Adapter adapter, ValueObject valueObject) throws Exception {
		accept = "application/x-www-form-urlencoded";
		// Returning null leaves the body without a converter of its own.
		return null;
	}
}
