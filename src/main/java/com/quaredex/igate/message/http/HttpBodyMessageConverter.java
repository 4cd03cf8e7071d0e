package com.quaredex.igate.message.http;

import com.quaredex.igate.message.MessageConverter;

/**
 * HTTP 본문 메시지 컨버터<br>
 * HTTP Body مُحوِّل رسائل
 */
public interface HttpBodyMessageConverter extends MessageConverter {
	/**
	 * @return HTTP 본문의 ContentType
	 */
	public String getContentType();
}
