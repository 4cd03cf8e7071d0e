/*
 * Locates fields in a CD/ATM network telegram made of a 4-character message type, a hex bitmap,
 * and fixed-length fields whose presence the bitmap marks. analyze finds the message type, moves
 * offset past it and parses the bitmap into bitMap. getIndexPosition then walks bitMap to turn a
 * field number into a byte position, which getMessageId, getTransactionId and getResponse use.
 * This is per-instance state from the last analyze call, so analyze must come first, and poll
 * frames leave message, bizMsg and bitMap unchanged.
 */
package com.quaredex.igate.activity.adapter.online.kftc;

import com.quaredex.igate.activity.adapter.online.ExternalTelegramHandler;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.session.x25.X25Session;
import com.quaredex.igate.util.StringCodec;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

/**
 * KFTC 금융결제원 CD/ATM망 규약 핸들러
 */
public class KftcCdNetwork extends ExternalTelegramHandler
{
	/** ECS OFFSET */
	protected static final String MESSAGE_OFFSET = "online.message.offset";

	/** message length */
	protected static final int MESSAGE_LENGTH = 4;

	/** process code */
	protected static final int PROCESS_BIT = 3;
	protected static final int PROCESS_LEN = 6;

	/** number */
	protected static final int NUMBER_BIT = 11;
	protected static final int NUMBER_LEN = 6;

	/** 업무전문 거래번호 */
	protected static final int TRANSACTION_BIT = 37;

	protected static final int TRANSACTION_LEN = 13;

	/** response code */
	protected static final int RESPONSE_BIT = 39;

	protected static final int RESPONSE_LEN = 2;

	/** network management */
	protected static final int NETWORK_MANAGEMENT_BIT = 70;
	protected static final int NETWORK_MANAGEMENT_LEN = 3;

	/** 업무전문 */
	protected static Set<String> businessTelegram;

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
	 * Holds the field numbers present in the telegram. They are in ascending order because
	 * parseBitmap builds a TreeSet, and getIndexPosition relies on that order.
	 */
	protected Set<Integer> bitMap;

	/**
	 * 생성자
	 * 
	 * @param activity activity 객체
	 */
	public KftcCdNetwork(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void analyze(AdapterParameter param, boolean send) throws IGateException
	{
		Adapter adapter = param.getAdapter();
		poll = null;
		byte[] buffer = (byte[])(send ? param.getRequestData() : param.getResponseData());

		// The defaults passed to getProperty are 12 on X.25 and 19 otherwise.
		if (param.getSession() instanceof X25Session) // MTI
			offset = adapter.getProperty(MESSAGE_OFFSET, 12);
		else
		{
			if ("0020HDR".equals(StringCodec.decode(buffer, 0, 7, adapter.getCharset())))
				poll = StringCodec.decode(buffer, 7, 7, adapter.getCharset()); // REQPOLL
			
			offset = adapter.getProperty(MESSAGE_OFFSET, 19);
		}
		
		if (null == poll)
		{
			message = StringCodec.decode(buffer, offset, MESSAGE_LENGTH, adapter.getCharset());
			
			bizMsg = businessTelegram.contains(message.substring(0, 2));

			// After this step offset points at the bitmap, which parseBitmap reads through the
			// field and from which getIndexPosition measures, so the order of these two lines
			// matters.
			offset += MESSAGE_LENGTH;	// fixed
			bitMap = parseBitmap(buffer);
		}
	}

	@Override
	protected int getTelegramType(AdapterParameter param, boolean send) throws IGateException
	{
		if (null != poll)
		{
			switch (poll) // REQPOLL or RSPPOLL
			{
			case "REQPOLL":
				return 2;
			
			default: // RSPPOLL
				return 3;
			}
		}

		// A third character of 1 or 3 gives 1, or 4 when the type starts with 9. Anything else
		// gives 0, or 5 with a leading 9; for example "0430" gives 1 and "9200" gives 5.
		switch (message.charAt(2))
		{
		case '1':
		case '3':
			return ('9' == message.charAt(0) ? 4 : 1);
			
		default:
			break;
		}
		
		return ('9' == message.charAt(0) ? 5 : 0);
	}

	@Override
	protected String getTransactionId(AdapterParameter param, boolean send) throws IGateException
	{
		byte[] buffer = (byte[])(send ? param.getRequestData() : param.getResponseData());
		// The number comes from field 37 for business telegrams and field 11 otherwise, each read
		// at the position getIndexPosition computes.
		if (bizMsg)
			return StringCodec.decode(buffer, getIndexPosition(TRANSACTION_BIT), TRANSACTION_LEN,
					param.getAdapter().getCharset());

		return StringCodec.decode(buffer, getIndexPosition(NUMBER_BIT), NUMBER_LEN, param.getAdapter().getCharset());
	}

	@Override
	protected String getMessageId(AdapterParameter param, boolean send) throws IGateException
	{
		byte[] buffer = (byte[])(send ? param.getRequestData() : param.getResponseData());

		String processCode = null;
		int offset = 0;
		// getIndexPosition returns -1 for an absent field, so control falls to field 70, and then
		// to a null key when neither field is present. With field 3 holding "300000" the key is
		// "0200/300000".
		if ((offset = getIndexPosition(PROCESS_BIT)) > 0)
			processCode = StringCodec.decode(buffer, offset, PROCESS_LEN, param.getAdapter().getCharset());
		else if ((offset = getIndexPosition(NETWORK_MANAGEMENT_BIT)) > 0)
			processCode = StringCodec.decode(buffer, offset, NETWORK_MANAGEMENT_LEN, param.getAdapter().getCharset());

		return (null != processCode ? message + "/" + processCode : null);
	}

	@Override
	protected String getResponse(AdapterParameter param) throws IGateException
	{
		return StringCodec.decode((byte[])param.getResponseData(), getIndexPosition(RESPONSE_BIT), RESPONSE_LEN, param.getAdapter().getCharset());
	}

	protected Set<Integer> parseBitmap(byte[] buffer)
	{
		// 18 hex digits, 4 bits each, numbered from 1
		String bitMap = new String(buffer, offset, 18, StandardCharsets.US_ASCII);

		Set<Integer> set = new TreeSet<>();
		for (int i = 0, bit = 1; i < 18; i++)
		{
			// Each hex digit is tested from its high bit down, so a first digit "A" (1010) marks
			// fields 1 and 3. A character that is not hex makes parseInt throw
			// NumberFormatException.
			int mask = 0x08, value = Integer.parseInt(bitMap.substring(i, i + 1), 16); 
			while (0 != mask)
			{
				if (0 != (mask & value))
					set.add(bit);

				bit++;
				mask >>= 1;
			}
		}

		return set;
	}
	
	protected int getIndexPosition(int bitPosition)
	{
		// Fields start 32 bytes after the bitmap start. Each present field below the target adds
		// its length, and fields missing from the switch add nothing. With fields {3, 11, 37},
		// field 37 sits at offset + 32 + 6 + 6 = offset + 44.
		int position = offset + 32 /* fixed */;
		for (Object obj : bitMap)
		{
			int bit = (Integer)obj;
			// Because the bits are ascending, passing the target means it is absent, and the loop
			// ends to return -1.
			if (bit > bitPosition)
				break;
			if (bit == bitPosition)
				return position;

			// skip the fixed length of each preceding field
			switch (bit)
			{
			case 3:		position += PROCESS_LEN; break;
			case 4:		position +=     12; break;
			case 7:		position +=     10; break;
			case 11:	position +=     NUMBER_LEN; break;
			case 12:	position +=      6; break;
			case 13:	position +=      4; break;
			case 23:	position +=      3; break;
			case 32:	position +=      9; break;
			case 33:	position +=      7; break;
			case 34:	position +=     25; break;
			case 35:	position +=     39; break;
			case 37:	position +=     13; break;
			case 39:	position +=      2; break;
			case 41:	position +=     17; break;
			case 44:	position +=     27; break;
			case 47:	position +=     10; break;
			case 48:	position +=      3; break;
			case 49:	position +=      3; break;
			case 52:	position +=     16; break;
			case 54:	position +=      8; break;
			case 57:	position +=      3; break;
			case 58:	position +=      6; break;
			case 59:	position +=     16; break;
			case 60:	position +=      8; break;
			case 61:	position +=      8; break;
			case 62:	position +=      9; break;
			case 63:	position +=     19; break;
			case 70:	position +=      3; break;
			}
		}

		return -1;
	}
}
