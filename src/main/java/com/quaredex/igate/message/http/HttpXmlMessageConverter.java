/*
 * Servlet converter for an application/xml body: it sets the accepted type and hands the "body"
 * entry of the value object to an XML body converter.
 */
package com.quaredex.igate.message.http;

import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;

import org.apache.hc.core5.http.ContentType;

/**
 * HTTP XML 메시지 컨버터<br>
 * HTTP XML مُحوِّل رسائل
 */
public class HttpXmlMessageConverter extends ServletMessageConverter {
	public HttpXmlMessageConverter(Adapter adapter, Object data) throws Exception {
		super(adapter, data);
	}

	@Override
	protected HttpBodyMessageConverter createBodyMessageConverter(Adapter adapter, ValueObject valueObject) throws Exception {
		accept = "application/xml";
		// accept is set first because the same value builds the body's ContentType, which has no
		// charset.
		return new XmlBodyMessageConverter(adapter, valueObject.get("body"), ContentType.create(accept));
	}
}
