/*
 * Reads identifiers out of a fixed-layout telegram whose fields sit at constant positions after a
 * prefix of 0 bytes on an X25Session or 4 bytes on any other session. analyze must run first for
 * each telegram, because it stores that prefix in offset and the slash-joined key in message, and
 * the other overrides read both fields. So one instance only ever holds the state of the telegram
 * it analyzed last.
 */
package com.quaredex.igate.activity.adapter.online.kfb;

import com.quaredex.igate.activity.adapter.online.ExternalTelegramHandler;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.session.x25.X25Session;
import com.quaredex.igate.util.StringCodec;

/**
 * KFB 세액공제조회 확인 규약 핸들러
 * <p>
 * X.25 세션이 아닌 경우 업무전문 앞에 4bytes의 헤더정보가 포함되어 있음.
 * </p>
 */
public class KfbPreferredTax extends ExternalTelegramHandler
{
	protected static final int MESSAGE_OFFSET = 14;
	protected static final int MESSAGE_LENGTH = 4;
	protected static final int PROCESS_LENGTH = 3;

	protected static final int RESPONSE_OFFSET = 22;
	protected static final int RESPONSE_LENGTH = 3;

	protected static final int NUMBER_OFFSET = 32;
	protected static final int NUMBER_LENGTH = 7;

	protected int offset;

	protected String message;

	/**
	 * 생성자
	 * 
	 * @param activity activity 객체
	 */
	public KfbPreferredTax(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void analyze(AdapterParameter param, boolean send) throws IGateException
	{
		offset = (param.getSession() instanceof X25Session ? 0 : 4);

		// Reads 7 characters starting at offset + 14 and splits them after the fourth, so
		// "0800300" becomes the key "0800/300".
		message = StringCodec.decode((byte[])(send ? param.getRequestData() : param.getResponseData()), offset + MESSAGE_OFFSET,
				NUMBER_LENGTH, param.getAdapter().getCharset());
		message = message.substring(0, MESSAGE_LENGTH) + "/" + message.substring(MESSAGE_LENGTH);
	}

	@Override
	protected int getTelegramType(AdapterParameter param, boolean send) throws IGateException
	{
		// Only the two keys with code 300 get types 2 and 3. Any other key is typed by its third
		// character, so "0210/300" gives 1 and "0200/300" gives 0.
		if ("0800/300".equals(message))
			return 2;
		if ("0810/300".equals(message))
			return 3;

		return ('1' == message.charAt(2) ? 1 : 0);
	}

	@Override
	protected String getTransactionId(AdapterParameter param, boolean send) throws IGateException
	{
		byte[] buffer = (byte[])(send ? param.getRequestData() : param.getResponseData());

		return StringCodec.decode(buffer, offset + NUMBER_OFFSET, NUMBER_LENGTH, param.getAdapter().getCharset());
	}

	@Override
	protected String getMessageId(AdapterParameter param, boolean send) throws IGateException
	{
		return message;
	}
	
	@Override
	protected String getResponse(AdapterParameter param) throws IGateException
	{
		return StringCodec.decode((byte[])param.getResponseData(), offset + RESPONSE_OFFSET, RESPONSE_LENGTH,
				param.getAdapter().getCharset());
	}
}
