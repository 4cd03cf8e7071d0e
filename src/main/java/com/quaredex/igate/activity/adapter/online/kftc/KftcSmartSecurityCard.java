/*
 * Reads identifiers from a smart-security telegram whose fields all sit at fixed positions, with
 * no session-dependent prefix or configurable offset. analyze stores the slash-joined key in
 * message for getTelegramType and getMessageId. The transaction number (8 characters at 38) and
 * the response code (4 characters at 31) are read straight from the buffer.
 */
package com.quaredex.igate.activity.adapter.online.kftc;

import com.quaredex.igate.activity.adapter.online.ExternalTelegramHandler;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.util.StringCodec;

/**
 * KFTC 금융결제원 스마트보안 매체발견 규약 핸들러
 */
public class KftcSmartSecurityCard extends ExternalTelegramHandler
{
	/** message offset */
	protected static final int MESSAGE_OFFSET = 3;

	protected static final int MESSAGE_LENGTH = 4;

	/** process code length */
	protected static final int PROCESS_LENGTH = 6;

	/** response offset */
	protected static final int RESPONSE_OFFSET = 31;

	/** response length */
	protected static final int RESPONSE_LENGTH = 4;

	/** number offset */
	protected static final int NUMBER_OFFSET = 38;

	/** number length */
	protected static final int NUMBER_LENGTH = 8;

	protected String message;

	/**
	 * 생성자
	 * 
	 * @param activity activity 객체
	 */
	public KftcSmartSecurityCard(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void analyze(AdapterParameter param, boolean send) throws IGateException
	{
		// Takes 10 characters from position 3 and splits them after the fourth, so "0800800301"
		// becomes "0800/800301".
		message = StringCodec.decode((byte[])(send ? param.getRequestData() : param.getResponseData()),
				MESSAGE_OFFSET, MESSAGE_LENGTH + PROCESS_LENGTH, param.getAdapter().getCharset());
		message = message.substring(0, MESSAGE_LENGTH) + "/" + message.substring(MESSAGE_LENGTH);
	}

	@Override
	protected int getTelegramType(AdapterParameter param, boolean send) throws IGateException
	{
		// Only these two keys map to types 2 and 3. Other keys are typed by their third character,
		// so "0210/..." gives 1 and "0200/..." gives 0.
		if ("0800/800301".equals(message))
			return 2;
		if ("0810/800301".equals(message))
			return 3;

		return ('1' == message.charAt(2) ? 1 : 0);
	}

	@Override
	protected String getTransactionId(AdapterParameter param, boolean send) throws IGateException
	{
		return StringCodec.decode((byte[])(send ? param.getRequestData() : param.getResponseData()), NUMBER_OFFSET,
				NUMBER_LENGTH, param.getAdapter().getCharset());
	}

	@Override
	protected String getMessageId(AdapterParameter param, boolean send) throws IGateException
	{
		return message;
	}

	@Override
	protected String getResponse(AdapterParameter param) throws IGateException
	{
		return StringCodec.decode((byte[])param.getResponseData(), RESPONSE_OFFSET, RESPONSE_LENGTH,
				param.getAdapter().getCharset());
	}
}
