package com.quaredex.igate.message.http;

import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.xml.XmlMessageConverter;
import com.quaredex.igate.repository.meta.Adapter;

import org.apache.hc.core5.http.ContentType;
import org.dom4j.DocumentException;

/**
 * HTTP Body XML 메시지 변환 구현 클래스
 */
public class XmlBodyMessageConverter extends XmlMessageConverter implements HttpBodyMessageConverter {

	/** Content Type */
	protected final String contentType;

	/** Body 조합 여부 */
	protected boolean composeBody = false;

	/**
	 * 생성자
	 *
	 * @param adapter {@link Adapter}
	 * @param buffer Parsing할 Buffer 또는 Message 구조체
	 * @param contentType Content Type
	 * @throws DocumentException
	 */
	public XmlBodyMessageConverter(Adapter adapter, Object buffer, ContentType contentType) throws DocumentException {

		// The base constructor runs first with the buffer, so the XML is parsed before the content
		// type is read.
		super(adapter, buffer);

		// Only the MIME type is kept, so any charset parameter of the given ContentType is
		// dropped.
		this.contentType = contentType.getMimeType();
	}

	@Override
	public String getContentType() {

		return contentType;
	}

	@Override
	public Object getComposeValue() {

		// Returns null until at least one body field has been composed, so a message whose fields
		// all target other HTTP parts yields no body.
		return this.composeBody ? super.getComposeValue() : null;
	}

	@Override
	protected boolean doCompose(FieldImpl field, Object value) throws Exception {

		// Fields without a FieldHttpType option default to "body". Any other value leaves the
		// field to a different part of the HTTP message.
		String fieldHttpType = field.getFieldOptions().getProperty("FieldHttpType", "body");

		if (!"body".equals(fieldHttpType))
			return false;

		// Set before delegating, so the body counts as composed even if the base compose reports
		// no value.
		this.composeBody = true;

		return super.doCompose(field, value);
	}

	@Override
	protected boolean doParse(FieldImpl field) throws Exception {

		// Same default as in doCompose: parsing only reads fields that compose would have written
		// to the body.
		String fieldHttpType = field.getFieldOptions().getProperty("FieldHttpType", "body");

		if (!"body".equals(fieldHttpType))
			return false;

		return super.doParse(field);
	}

}
