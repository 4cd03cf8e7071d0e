/*
 * Locates an external telegram's message, action, transaction and response fields from adapter
 * properties rather than fixed offsets, so each adapter can configure its own layout. analyze
 * decodes the message code into the shared message field, appending the action code as
 * "message/action" when an action length is set. getTelegramType and getMessageId then read that
 * field, so analyze must run first for the same telegram. Transaction and response fields are
 * decoded straight from the bytes each time they are requested.
 */
package com.quaredex.igate.activity.adapter.online;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.StringCodec;

/**
 *  어댑터 속성으로 전문 영역을 정하는 외부 전문처리 클래스
 */
public class DynamicExternalTelegramHandler extends ExternalTelegramHandler {
	
    /** 메시지 영역 위치 */
	protected static final String MESSAGE_OFFSET = "online.message.offset";

    /** 메시지 영역 길이 */
	protected static final String MESSAGE_LENGTH = "online.message.length";
	
    /** 조치 영역 위치 */
	protected static final String PROCESS_OFFSET = "online.process.offset";

    /** 조치 영역 길이 */
	protected static final String PROCESS_LENGTH = "online.process.length";
	
	/** 거래 영역 위치 */
	protected static final String TRANSACTION_OFFSET = "online.transaction.offset";

    /** 거래 영역 길이 */
	protected static final String TRANSACTION_LENGTH = "online.transaction.length";

	/** 응답 영역 위치 */
	protected static final String RESPONSE_OFFSET = "online.response.offset";

    /** 응답 영역 길이 */
	protected static final String RESPONSE_LENGTH = "online.response.length";
	
	/** 정상거래 요구 값 */
	protected static final String NORMAL_REQUEST = "online.normal.request";
	
	/** 정상거래 응답 값 */
	protected static final String NORMAL_RESPONSE = "online.normal.response";
	
	/** 시험거래 요구 값 */
	protected static final String TEST_REQUEST = "online.test.request";
	
	/** 시험거래 응답 값 */
	protected static final String TEST_RESPONSE = "online.test.response";
	
	/** 양식거래 요구 값 */
	protected static final String FORMAT_REQUEST = "online.format.request";
	
	/** 양식거래 응답 값 */
	protected static final String FORMAT_RESPONSE = "online.format.response";
	
	/** 메시지 영역 */
	protected String message;

	public DynamicExternalTelegramHandler(Activity activity) {
		super(activity);
	}
	
	/**
	 * Picks the request or response bytes by the request flag. The message offset and length are
	 * mandatory, so a missing one throws IllegalArgumentException before message is changed.
	 */
	@Override
	protected void analyze(AdapterParameter adapterParameter, boolean request) throws IGateException {
		Adapter adapter = adapterParameter.getAdapter();
		byte[] dataBuffer = (byte[]) (request ? adapterParameter.getRequestData() : adapterParameter.getResponseData());
		
		message = StringCodec.decode(dataBuffer, getPropertyAsInt(adapter, MESSAGE_OFFSET), getPropertyAsInt(adapter, MESSAGE_LENGTH),
				adapter.getCharset());
		// 조치 영역이 설정된 경우 "메시지/조치" 형태로 붙인다
		if (this.getPropertyAsInt(adapter, PROCESS_LENGTH, 0) != 0) {
			// With message length 4 and action length 3, a message "0200" and action "000" become
			// "0200/000". A zero or absent action length leaves the plain message code.
			message += "/" + StringCodec.decode(dataBuffer, getPropertyAsInt(adapter, PROCESS_OFFSET), getPropertyAsInt(adapter, PROCESS_LENGTH),
					adapter.getCharset());
		}
	}
	
	/**
	 * Checks the six configured values in a fixed order and returns the first whose text contains
	 * the current message as a substring, so one property may list several codes:
	 * "0200/000,0201/000" matches message "0201/000". Types 0 to 5 are the normal, test and format
	 * request/response pairs. An unset property defaults to "", which matches nothing unless
	 * message itself is empty.
	 */
	@Override
	protected int getTelegramType(AdapterParameter adapterParameter, boolean request) throws IGateException {
		Adapter adapter = adapterParameter.getAdapter();
		if(getPropertyAsString(adapter, NORMAL_REQUEST, "").indexOf(message) != -1) {//정상거래
			return 0;
		} else if (getPropertyAsString(adapter, NORMAL_RESPONSE, "").indexOf(message) != -1) {
			return 1;
		} else if (getPropertyAsString(adapter, TEST_REQUEST, "").indexOf(message) != -1) {//시험거래
			return 2;
		} else if (getPropertyAsString(adapter, TEST_RESPONSE, "").indexOf(message) != -1) {
			return 3;
		} else if (getPropertyAsString(adapter, FORMAT_REQUEST, "").indexOf(message) != -1) {//양식거래
			return 4;
		} else if (getPropertyAsString(adapter, FORMAT_RESPONSE, "").indexOf(message) != -1) {
			return 5;
		} else {
			// An unmatched message falls back to type 0, the same result as a normal request.
			return 0;
		}
	}

	/**
	 * Reads the transaction field from the chosen buffer on each call. It is not cached, so it
	 * does not depend on analyze having run.
	 */
	@Override
	protected String getTransactionId(AdapterParameter adapterParameter, boolean request) throws IGateException {
		Adapter adapter = adapterParameter.getAdapter();
		byte[] dataBuffer = (byte[]) (request ? adapterParameter.getRequestData() : adapterParameter.getResponseData());
		return StringCodec.decode(dataBuffer, getPropertyAsInt(adapter, TRANSACTION_OFFSET),
				getPropertyAsInt(adapter, TRANSACTION_LENGTH), adapter.getCharset());
	}

	/**
	 * Returns whatever the latest analyze call stored, or null if analyze has not run yet.
	 */
	@Override
	protected String getMessageId(AdapterParameter adapterParameter, boolean request) throws IGateException {
		return message;
	}

	/**
	 * Has no request flag and always decodes from the response buffer.
	 */
	@Override
	protected String getResponse(AdapterParameter adapterParameter) throws IGateException {
		Adapter adapter = adapterParameter.getAdapter();
		return StringCodec.decode((byte[]) adapterParameter.getResponseData(), getPropertyAsInt(adapter, RESPONSE_OFFSET),
				getPropertyAsInt(adapter, RESPONSE_LENGTH), adapter.getCharset());
	}
	
	/**
	 * 필수 속성을 정수로 읽는다. 설정되지 않았으면 IllegalArgumentException을 던진다.
	 */
	protected int getPropertyAsInt(Adapter adapter, String key) throws IGateException {
		// -1 serves as the "not set" marker, so a property configured as -1 is rejected exactly
		// like a missing one.
		int resultValue = adapter.getProperty(key, -1);
		if (resultValue == -1) {
			throw new IllegalArgumentException(key);
		}
		return resultValue;
	}

	/**
	 * Optional lookup that returns the given default when the property is absent, as used for the
	 * action length.
	 */
	protected int getPropertyAsInt(Adapter adapter, String key, int value) throws IGateException {
		return adapter.getProperty(key, value);
	}
	
	protected String getPropertyAsString(Adapter adapter, String key, String value) throws IGateException {
		return adapter.getProperty(key, value);
	}

}
