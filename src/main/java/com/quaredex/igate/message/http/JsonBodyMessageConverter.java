/*
 * JSON converter for an HTTP body. It parses and composes only fields whose FieldHttpType option
 * is "body", the default when the option is unset. It reports its content type as application/json
 * with the adapter's charset, not the charset it was built with.
 */
package com.quaredex.igate.message.http;

import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.json.JsonMessageConverter;
import com.quaredex.igate.repository.meta.Adapter;

import java.io.IOException;

import org.apache.hc.core5.http.ContentType;

/**
 * JSON 형태의 본문 메시지 컨버터<br>
 * JSON مُحوِّل رسائل النص بالتنسيق
 */
public class JsonBodyMessageConverter extends JsonMessageConverter implements HttpBodyMessageConverter {
	public static final String CONTENT_TYPE = "application/json";

	/**
	 * Turns true on the first body field composed; while false, getComposeValue returns null
	 * instead of the composed JSON.
	 */
	protected boolean composeBody = false;

	public JsonBodyMessageConverter(Adapter adapter, Object data, ContentType contentType) throws IOException {
		// The charset comes from the given ContentType and is null when that type has no charset
		// parameter.
		super(adapter, data, contentType.getCharset());
	}

	@Override
	public String getContentType() {
		// 어댑터의 설정대로 ContentType을 선언<br>
		// الإعلان عن ContentType حسب إعداد المحوِّل
		return CONTENT_TYPE + "; charset=" + adapter.getCharset();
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
