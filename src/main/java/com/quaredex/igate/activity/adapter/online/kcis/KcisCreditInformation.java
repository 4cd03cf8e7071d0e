/*
 * Handles KCIS telegrams with fields at fixed positions. analyze reads seven bytes from offset 18,
 * a four-character message code followed by a three-character action code, and stores them as
 * "message/action" for the telegram type and message id. Transaction numbers come from seven bytes
 * at offset 36, and response codes from three bytes at offset 26 of the response.
 */
package com.quaredex.igate.activity.adapter.online.kcis;

import com.quaredex.igate.activity.adapter.online.ExternalTelegramHandler;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.util.StringCodec;

/**
 *  KCIS 신용정보원 전문처리 클래스
 */
public class KcisCreditInformation extends ExternalTelegramHandler {
	
    /** 메시지 영역 위치 */
	protected static final int MESSAGE_OFFSET = 0x12;

    /** 메시지 영역 길이 */
	protected static final int MESSAGE_LENGTH = 4;
	
    /** 조치 영역 길이 */
	protected static final int PROCESS_LENGTH = 3;

	/** 응답 영역 위치 */
	protected static final int RESPONSE_OFFSET = 0x1a;

    /** 응답 영역 길이 */
	protected static final int RESPONSE_LENGTH = 3;

	/** 거래번호 영역 위치 */
	protected static final int NUMBER_OFFSET = 0x24;

    /** 거래번호 영역 길이 */
	protected static final int NUMBER_LENGTH = 7;
	
	/** 메시지 영역 */
	protected String message;
	
	public KcisCreditInformation(Activity activity) {
		super(activity);
	}

	/**
	 * Decodes both codes in one call, covering bytes 18 to 24. If the decoded text is shorter than
	 * four characters, substring throws StringIndexOutOfBoundsException.
	 */
	@Override
	protected void analyze(AdapterParameter adapterParameter, boolean request) throws IGateException {
		message = StringCodec.decode((byte[]) (request ? adapterParameter.getRequestData() : adapterParameter.getResponseData()),
				MESSAGE_OFFSET, MESSAGE_LENGTH + PROCESS_LENGTH, adapterParameter.getAdapter().getCharset());
		// 메시지 영역과 조치 영역을 "메시지/조치" 형태로 나눈다
		message = message.substring(0, MESSAGE_LENGTH) + "/" + message.substring(MESSAGE_LENGTH);
	}
	
	/**
	 * "0800/300" and "0810/300" are the test request and test response. Otherwise a '1' in the
	 * third character marks a response: "0210/000" gives 1 and "0200/000" gives 0. The exact
	 * matches are tested first because "0810/300" also has '1' in that position and would
	 * otherwise come out as 1.
	 */
	@Override
	protected int getTelegramType(AdapterParameter adapterParameter, boolean request) throws IGateException {
		if ("0800/300".equals(message)) {
			return 2;
		}
		if ("0810/300".equals(message)) {
			return 3;
		}
		if ('1' == message.charAt(2)) {
			return 1;
		}
		return 0;
	}

	@Override
	protected String getTransactionId(AdapterParameter adapterParameter, boolean request) throws IGateException {
		byte[] dataBuffer = (byte[]) (request ? adapterParameter.getRequestData() : adapterParameter.getResponseData());
		return StringCodec.decode(dataBuffer, NUMBER_OFFSET, NUMBER_LENGTH, adapterParameter.getAdapter().getCharset());
	}

	@Override
	protected String getMessageId(AdapterParameter adapterParameter, boolean request) throws IGateException {
		return message;
	}

	@Override
	protected String getResponse(AdapterParameter adapterParameter) throws IGateException {
		return StringCodec.decode((byte[]) adapterParameter.getResponseData(), RESPONSE_OFFSET, RESPONSE_LENGTH,
				adapterParameter.getAdapter().getCharset());
	}
	
}
