package com.quaredex.igate.message.http;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.meta.Adapter;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.ContentType;

/**
 * HTTP 메시지 컨버터<br>
 * مُحوِّل رسائل HTTP
 */
public class HttpMessageConverter extends ServletMessageConverter {
	/**
	 * ContentType 헤더 결정 여부<br>
	 * هل يتم تحديد رأس ContentType أم لا
	 */
	protected boolean headerContentType = false;

	/**
	 * Guards against repeated calls: the content type and body converter are resolved only on the
	 * first call.
	 */
	private boolean creatingProcessed = false;

	public HttpMessageConverter(Adapter adapter, Object data) throws Exception {
		super(adapter, data);
	}

	@Override
	public void setPropertiedMeta(PropertiedMeta propertiedMeta, boolean request) throws IGateException {
		super.setPropertiedMeta(propertiedMeta, request);
		if(!creatingProcessed) {
			creatingProcessed = true;

			String contentType = null;
			String responseContentType = null;
			ValueObject valueObject = (ValueObject)getParseData();
			ValueObject header = (ValueObject)valueObject.get("header");
			if(null != propertiedMeta) {
				// ContentType 결정<br>
				// تحديد ContentType
				// 1. 우선순위 Response<br>
				// الأولوية Response
				// 2. Interface Group 또는 Flow<br>
				// Interface Group أو Flow
				// 3. Adapter<br>
				// محوِّل
				// 4. 없을 경우 헤더/this.headerContentType<br>
				// في حالة لم توجد: الرأس / this.headerContentType
				responseContentType = propertiedMeta.getProperty("http.content.response", null);
				// Order of precedence for the response type is the meta's own property, then the
				// adapter's.
				if(null == responseContentType) {
					responseContentType = getAdapter().getProperty("http.content.response", null);
				}

				contentType = responseContentType;
				// For a request the request content type replaces the response type; the response
				// type is still kept for Accept.
				if(request) {
					String requestContentType = propertiedMeta.getProperty("http.content.request", null);
					if(null == requestContentType) {
						requestContentType = getAdapter().getProperty("http.content.request", null);
					}

					contentType = requestContentType;
				}

				// 헤더의 ContentType을 사용할 경우 유형/this.headerContentType 결정<br>
				// في حالة استخدام ContentType الخاص بالعنوان، فتحديد نوع / this.headerContentType
				// 새 헤더가 있을 경우 결정된 ContentType 변경<br>
				// إذا كانت هناك رؤوس جديدة, فيتم تغيير ContentType المحدد
				if(null != header) {
					// With headerContentType set, a non-null Content-Type header always wins over
					// the configured type.
					if(headerContentType) {
						String headerContentType = getHeader(header, "Content-Type");
						if(null != headerContentType) {
							contentType = headerContentType;
						}
					} else if(null == contentType) {
						contentType = getHeader(header, "Content-Type");
					} else {
						String headerContentType = getHeader(header, "Content-Type");
						if(!StringUtils.isBlank(headerContentType)) {
							// Only the MIME type is compared, so "application/json; charset=UTF-8"
							// matches a configured "application/json"; a differing header is
							// removed so it cannot contradict the configured type.
							if(!contentType.equals(org.apache.hc.core5.http.ContentType.parseLenient(headerContentType).getMimeType())) {
								removeHeader(header, "Content-Type");
							}
						}
					}
				}
			} else if(null != header) {
				contentType = getHeader(header, "Content-Type");
			}

			// 헤더 파싱 시에는 ContentType을 모르는 경우 octet-stream로 파싱<br>
			// عند تحليل الرأس, في حالة عدم معرفة ContentType فتحليلة إلى octet-stream 
			if(null == contentType) {
				// Unknown content type falls back to octet-stream, which goes to the plain
				// fixed-length converter.
				contentType = "application/octet-stream";
			}

			try {
				Object body = valueObject.get("body");
				// An empty or non-byte body counts as no body, so nothing is parsed from it.
				if(!(body instanceof byte[]) || 0 == ((byte[])body).length) {
					body = null;
				}

				// 헤더 파싱시에는 무조건 변환기를 정의하여 본문 파싱을 할 수 있도록 함<br>
				// عند تحليل العنوان، يجب تعريف المحوِّل دائمًا بحيث يمكن تحليل النص
				// 변환기를 생성하려면 조건은 다음과 같습니다: (1) generate 중이거나, (2) 본문 메시지가 있어서 파싱이 필요할 때만 생성 가능<br>
				// يخضع إنشاء المحوِّل للشروط التالية: (1) إما أثناء الإنشاء, أو (2) لم يكن بالإمكان إنشاؤه إلا عندما تكون هناك رسالة نصية وتكون هناك حاجة إلى التجزئة 
				if(null == header || null != body) {
					bodyMessageConverter = createBodyMessageConverter(getAdapter(), ContentType.parseLenient(contentType), body);
				}

				if(request) {
					// Accept becomes the response type, which may be null when none is configured.
					accept = responseContentType;
				}

				// Form content or no converter: the head converter holds the body, and any present
				// body is parsed there.
				if(null == bodyMessageConverter) {
					headMessageConverter.createBody();

					if(null != body) {
						// 반드시 처리해야 함<br>
						// يجب معالجتها بالضرورة
						parseBody(valueObject);
					}
				}
			} catch(Throwable t) {
				if(t instanceof IGateException) {
					throw (IGateException)t;
				}
				// Non-IGate failures are wrapped with the adapter id and the resolved content
				// type.
				throw new IGateException(t, "EGCM0077", "[EGCM0077] Fail to create the message converter {1} of the adapter {0}", new Object[] { getAdapter().getAdapterId(), contentType });
			}
		}
	}

	@Override
	protected void initialize(Adapter adapter, Object data, ValueObject valueObject, Object body) throws Exception {}

	/**
	 * 본문 메시지 컨버터 생성 시 ContentType 정보만 있는 상태에서 메시지를 변환할 경우 사용<br>
	 * يتم استخدامه عند تحويل رسالة عند وجود معلومات ContentType فقط أثناء إنشاء محوِّل رسائل النص
	 * @param adapter adapter object
	 * @param valueObject body message object
	 * @return 본문 메시지 컨버터<br>
	 * محوِّل رسائل الجسم
	 */
	@Override
	protected HttpBodyMessageConverter createBodyMessageConverter(Adapter adapter, ValueObject valueObject) throws Exception {
		return null;
	}

	protected HttpBodyMessageConverter createBodyMessageConverter(Adapter adapter, ContentType contentType, Object body) throws Exception {
		switch(contentType.getMimeType()) {
		case JsonBodyMessageConverter.CONTENT_TYPE:
			return new JsonBodyMessageConverter(adapter, body, contentType);
		case "application/xml":
		case "text/xml":
			return new XmlBodyMessageConverter(adapter, body, contentType);
		// Form-encoded bodies get no separate converter; the head converter handles them.
		case "application/x-www-form-urlencoded":
			return null;
		default:
			return createPlainBodyMessageConverter(adapter, body, contentType);
		}
	}

	/**
	 * @param adapter adapter object
	 * @param body body message
	 * @param contentType ContentType
	 * @return plain message converter object
	 */
	protected HttpBodyMessageConverter createPlainBodyMessageConverter(Adapter adapter, Object body, ContentType contentType) {
		return new FixedPlainBodyMessageConverter(adapter, body, contentType);
	}
}
