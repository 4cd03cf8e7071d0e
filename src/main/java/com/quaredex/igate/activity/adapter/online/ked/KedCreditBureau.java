/*
 * Handles KED telegrams whose fields lie 4 bytes further in unless the session is X.25. analyze
 * sets that shift and decodes the four-character message code. The transaction and response
 * readers reuse the shift, so analyze must run first for the same session. Only telegram types 0
 * and 1 are produced.
 */
package com.quaredex.igate.activity.adapter.online.ked;

import com.quaredex.igate.activity.adapter.online.ExternalTelegramHandler;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.session.x25.X25Session;
import com.quaredex.igate.util.StringCodec;

/**
 *  KED 전문처리 클래스
 */
public class KedCreditBureau extends ExternalTelegramHandler {
	
    /** 메시지 영역 위치 */
	protected static final int MESSAGE_OFFSET = 0x0d;

    /** 메시지 영역 길이 */
	protected static final int MESSAGE_LENGTH = 4;
	
	/** 응답 영역 위치 */
	protected static final int RESPONSE_OFFSET = 0x11;

    /** 응답 영역 길이 */
	protected static final int RESPONSE_LENGTH = 4;

	/** 거래번호 영역 위치 */
	protected static final int NUMBER_OFFSET = 0x2a;

    /** 거래번호 영역 길이 */
	protected static final int NUMBER_LENGTH = 7;
	
	/** 세션 종류에 따른 영역 위치 보정값 (X.25 세션이면 0, 그 외 4) */
	protected int offset;
	
	/** 메시지 영역 */
	protected String message;
	
	public KedCreditBureau(Activity activity) {
		super(activity);
	}

	/**
	 * Over a non-X.25 session the message code is read from byte 17 (4 + 13) for 4 bytes; over
	 * X.25 it starts at byte 13.
	 */
	@Override
	protected void analyze(AdapterParameter adapterParameter, boolean request) throws IGateException {
		offset = adapterParameter.getSession() instanceof X25Session ? 0 : 4;
		message = StringCodec.decode((byte[]) (request ? adapterParameter.getRequestData() : adapterParameter.getResponseData()),
				offset + MESSAGE_OFFSET, MESSAGE_LENGTH, adapterParameter.getAdapter().getCharset());
	}
	
	/**
	 * A '1' in the third character marks a response, so "0210" gives 1. Any other code is treated
	 * as a request.
	 */
	@Override
	protected int getTelegramType(AdapterParameter adapterParameter, boolean request) throws IGateException {
		if ('1' == message.charAt(2)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Reads seven bytes starting at 42 plus the shift, which is bytes 46 to 52 outside X.25.
	 */
	@Override
	protected String getTransactionId(AdapterParameter adapterParameter, boolean request) throws IGateException {
		byte[] dataBuffer = (byte[]) (request ? adapterParameter.getRequestData() : adapterParameter.getResponseData());
		return StringCodec.decode(dataBuffer, offset + NUMBER_OFFSET, NUMBER_LENGTH, adapterParameter.getAdapter().getCharset());
	}

	@Override
	protected String getMessageId(AdapterParameter adapterParameter, boolean request) throws IGateException {
		return message;
	}

	/**
	 * Reads four bytes of the response buffer at 17 plus the shift, which is bytes 21 to 24
	 * outside X.25.
	 */
	@Override
	protected String getResponse(AdapterParameter adapterParameter) throws IGateException {
		return StringCodec.decode((byte[]) adapterParameter.getResponseData(), offset + RESPONSE_OFFSET, RESPONSE_LENGTH,
				adapterParameter.getAdapter().getCharset());
	}	
}
