/*
 * Adapts the fixed-length plain converter to an HTTP body. It records the body's content type and
 * takes the charset from that type when one is given. It composes and parses only fields whose
 * FieldHttpType option is "body", which is also the default when the option is missing.
 */
package com.quaredex.igate.message.http;

import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.plain.FixedPlainMessageConverter;
import com.quaredex.igate.repository.meta.Adapter;

import org.apache.hc.core5.http.ContentType;

/**
 * 고정형 HTTP 본문 메시지 컨버터<br>
 * مُحوِّل رسائل نص عادي ذو الطول الثابت الخاص بالـ HTTP Body
 */
public class FixedPlainBodyMessageConverter extends FixedPlainMessageConverter implements HttpBodyMessageConverter {
	protected final String contentType;
	/**
	 * Turns true on the first body field composed; while false, getComposeValue returns null
	 * instead of the composed value.
	 */
	protected boolean composeBody = false;

	public FixedPlainBodyMessageConverter(Adapter adapter, Object data, ContentType contentType) {
		super(adapter, (byte[])data);
		this.contentType = contentType.toString();

		// Without a charset parameter the inherited charset is kept.
		if(null != contentType.getCharset()) {
			this.charset = contentType.getCharset();
		}
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public Object getComposeValue() {
		return composeBody ? super.getComposeValue() : null;
	}

	@Override
	protected boolean doCompose(FieldImpl field, Object value) throws Exception {
		if("body".equals(field.getFieldOptions().getProperty("FieldHttpType", "body"))) {
			composeBody = true;
			return super.doCompose(field, value);
		}
		return false;
	}

	@Override
	protected boolean doParse(FieldImpl field) throws Exception {
		return "body".equals(field.getFieldOptions().getProperty("FieldHttpType", "body")) ? super.doParse(field) : false;
	}
}
