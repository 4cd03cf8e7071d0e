/*
 * Decodes header fields from a fixed-layout byte telegram, taking the request or the response
 * buffer depending on the request flag. analyze stores a message code in the message field, and
 * getTelegramType and getMessageId read that field. analyze must therefore run on the same
 * telegram before either of them. The transaction id is the 8 characters at offset 51, and the
 * response code is the 2 characters at offset 35 of the response data.
 */
package com.quaredex.igate.activity.adapter.online.ksd;

import com.quaredex.igate.activity.adapter.online.ExternalTelegramHandler;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.util.StringCodec;

public class KsdStandardI extends ExternalTelegramHandler {
	protected static final int MESSAGE_OFFSET = 18;
	protected static final int MESSAGE_LENGTH = 4;
	protected static final int PROCESS_LENGTH = 3;
	protected static final int RESPONSE_OFFSET = 35;
	protected static final int RESPONSE_LENGTH = 2;
	protected static final int NUMBER_OFFSET = 51;
	protected static final int NUMBER_LENGTH = 8;

	protected String message;

	public KsdStandardI(Activity meta) {
		super(meta);
	}

	@Override
	protected void analyze(AdapterParameter ap, boolean request) throws IGateException {
		byte[] buffer = request ? (byte[]) ap.getRequestData() : (byte[]) ap.getResponseData();
		// Reads MESSAGE_LENGTH + PROCESS_LENGTH = 7 characters: a 4-character message code
		// followed by a 3-character process code.
		message = StringCodec.decode(buffer, MESSAGE_OFFSET, MESSAGE_LENGTH + PROCESS_LENGTH, ap.getAdapter().getCharset());

		// Codes starting with "08" keep the process code, so "0800301" becomes "0800/301". Any
		// other code keeps only its first 4 characters, so "0200123" becomes "0200".
		if ("08".equals(message.substring(0, 2))) {
			message = message.substring(0, MESSAGE_LENGTH) + '/' + message.substring(MESSAGE_LENGTH);
		} else {
			message = message.substring(0, MESSAGE_LENGTH);
		}
	}

	@Override
	protected int getTelegramType(AdapterParameter ap, boolean request) throws IGateException {
		// "0800/301" gives 2 and "0810/301" gives 3. Any other code whose third character is '1',
		// such as "0210", gives 1, and all remaining codes give 0. "0810/301" is tested before the
		// charAt check, so it gets 3 rather than 1.
		if ("0800/301".equals(message)) {
			return 2;

		} else if ("0810/301".equals(message)) {
			return 3;

		} else if ('1' == message.charAt(2)) {
			return 1;
		}

		return 0;
	}

	@Override
	protected String getTransactionId(AdapterParameter ap, boolean request) throws IGateException {
		byte[] buffer = request ? (byte[]) ap.getRequestData() : (byte[]) ap.getResponseData();
		return StringCodec.decode(buffer, NUMBER_OFFSET, NUMBER_LENGTH, ap.getAdapter().getCharset());
	}

	@Override
	protected String getMessageId(AdapterParameter ap, boolean request) throws IGateException {
		return message;
	}

	@Override
	protected String getResponse(AdapterParameter ap) throws IGateException {
		byte[] buffer = (byte[]) ap.getResponseData();
		return StringCodec.decode(buffer, RESPONSE_OFFSET, RESPONSE_LENGTH, ap.getAdapter().getCharset());
	}
}
