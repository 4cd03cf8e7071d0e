/*
 * Extracts the type, key, transaction number, response code and interface id of a bank-network
 * telegram. The telegram comes either on an X25Session or on a stream that may begin with a
 * "0020HDR" poll header. analyze fills offset, poll, message and bizMsg from the current request
 * or response buffer, and every other override reads those fields, so analyze must run first for
 * each telegram. On a poll frame, message and bizMsg keep the values of the previous telegram.
 */
package com.quaredex.igate.activity.adapter.online.kftc;

import com.quaredex.igate.activity.adapter.online.ExternalTelegramHandler;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.session.x25.X25Session;
import com.quaredex.igate.util.StringCodec;

import java.util.Set;
import java.util.TreeSet;

/**
 * KFTC 금융결제원 은행망 규약 핸들러
 */
public class KftcBankNetwork extends ExternalTelegramHandler
{
	/** ECS OFFSET */
	protected static final String MESSAGE_OFFSET = "online.message.offset";

	/** message length */
	protected static final int MESSAGE_LENGTH = 4;

	/** process code length */
	protected static final int PROCESS_LENGTH = 6;

	/** response offset */
	protected static final int RESPONSE_OFFSET = 14;

	/** response length */
	protected static final int RESPONSE_LENGTH = 3;

	/** number offset */
	protected static final int NUMBER_OFFSET = 31;

	/** number length */
	protected static final int NUMBER_LENGTH = 8;

	/** 업무전문 거래번호 offset */
	protected static final int TRANSACTION_OFFSET = 47;

	protected static final int TRANSACTION_LENGTH = 13;

	/** 전송매체 */
	protected static final int MEDIA_OFFSET = 152;

	protected static final int MEDIA_LENGTH = 2;

	/** 업무전문 */
	protected static Set<String> businessTelegram;

	/**
	 * Two-digit message-type prefixes that mark a business telegram. Being one changes where
	 * getTransactionId reads and lets getInterfaceId look for a media code.
	 */
	static
	{
		businessTelegram = new TreeSet<>();
		businessTelegram.add("02");
		businessTelegram.add("04");
		businessTelegram.add("92");
		businessTelegram.add("94");
	}

	protected int offset;

	protected String poll;
	protected String message;

	protected boolean bizMsg;

	/**
	 * 생성자
	 * 
	 * @param activity activity 객체
	 */
	public KftcBankNetwork(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void analyze(AdapterParameter param, boolean send) throws IGateException
	{
		Adapter adapter = param.getAdapter();
		byte[] buffer = (byte[])(send ? param.getRequestData() : param.getResponseData());
		poll = null;

		// The message type starts at the online.message.offset adapter property, with 3 passed as
		// the default on X.25 and 10 otherwise.
		if (param.getSession() instanceof X25Session)
			offset = adapter.getProperty(MESSAGE_OFFSET, 3);
		else
		{
			if ("0020HDR".equals(StringCodec.decode(buffer, 0, 7, adapter.getCharset())))
				poll = StringCodec.decode(buffer, 7, 7, adapter.getCharset()); // "REQPOLL"

			offset = adapter.getProperty(MESSAGE_OFFSET, 10);
		}

		// Poll is cleared at the start of each call, so only a poll frame is handled as a poll.
		if (null == poll)
		{
			// Reads 4 message-type and 6 process-code characters, so "0200300000" becomes the key
			// "0200/300000" and bizMsg is true because "02" is in the set.
			message = StringCodec.decode(buffer, offset, PROCESS_LENGTH + MESSAGE_LENGTH, adapter.getCharset());
			message = message.substring(0, MESSAGE_LENGTH) + "/" + message.substring(MESSAGE_LENGTH);

			bizMsg = businessTelegram.contains(message.substring(0, 2));
		}
	}

	@Override
	protected int getTelegramType(AdapterParameter param, boolean send) throws IGateException
	{
		// A poll gives 2 for REQPOLL and 3 for any other poll text. Otherwise a third character of
		// 1 gives 1 and anything else 0, and a leading 9 turns these into 4 and 5; for example
		// "9210" gives 4 and "0200" gives 0.
		String messageTypeIndicator = poll;
		if (null != messageTypeIndicator) // poll
		{
			switch (messageTypeIndicator) // "REQPOLL" or "RSPPOLL"
			{
			case "REQPOLL":
				return 2;

			default: // RSPPOLL
				return 3;
			}
		}

		messageTypeIndicator = message; // online
		if ('1' == messageTypeIndicator.charAt(2)) // request
			return ('9' == messageTypeIndicator.charAt(0) ? 4 : 1);

		return ('9' == messageTypeIndicator.charAt(0) ? 5 : 0);

	}

	@Override
	protected String getTransactionId(AdapterParameter param, boolean send) throws IGateException
	{
		// Business telegrams carry a 13-character number at offset + 47, all others an 8-character
		// number at offset + 31.
		if (bizMsg)
			return StringCodec.decode((byte[])(send ? param.getRequestData() : param.getResponseData()),
					offset + TRANSACTION_OFFSET, TRANSACTION_LENGTH, param.getAdapter().getCharset());

		return StringCodec.decode((byte[])(send ? param.getRequestData() : param.getResponseData()),
				offset + NUMBER_OFFSET, NUMBER_LENGTH, param.getAdapter().getCharset());
	}

	@Override
	protected String getMessageId(AdapterParameter param, boolean send) throws IGateException
	{
		return message;
	}

	@Override
	protected String getInterfaceId(AdapterParameter param, String messageId) throws IGateException
	{
		String mediaCode = null;
		// The do/while(false) exists only so that break can skip the media lookup for non-business
		// telegrams.
		do // business
		{
			if (!bizMsg)
				break;

			// first digit of the process code selects whether a media code is appended
			switch (messageId.charAt(5))
			{
			case '3':
			case '4':
			case '6':
				// The media code is read from the request data whichever side was analyzed, at
				// offset + 152.
				mediaCode = StringCodec.decode((byte[])param.getRequestData(), offset + MEDIA_OFFSET, MEDIA_LENGTH,
						param.getAdapter().getCharset());
				break;
			default:
				break;
			}
		} while(false);

		// A key such as "0200/300000/01" is tried first, and if the base lookup gives null the
		// plain message key is used instead.
		if (null != mediaCode)
		{
			String interfaceId = super.getInterfaceId(param, messageId + "/" + mediaCode);
			if (null != interfaceId)
				return interfaceId;
		}

		return super.getInterfaceId(param, messageId);
	}

	@Override
	protected String getResponse(AdapterParameter param) throws IGateException
	{
		return StringCodec.decode((byte[])param.getResponseData(), offset + RESPONSE_OFFSET, RESPONSE_LENGTH,
				param.getAdapter().getCharset());
	}
}
