/*
 * Decodes header fields straight from a fixed-layout byte telegram in each getter, so the
 * two-argument analyze has nothing to cache. The public analyze sets the received flag before
 * delegating to the superclass. getTransactionId then uses that flag to choose between the sender
 * and receiver fields. The message id joins a 4-character message code and a 3-character process
 * code with '/'. The response code is the 4 characters at offset 85 of the response data.
 */
package com.quaredex.igate.activity.adapter.online.lgup;

import com.quaredex.igate.activity.adapter.online.ExternalTelegramHandler;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.StringCodec;

import java.util.Objects;

public class LgupRealTimeCms extends ExternalTelegramHandler {
	protected static final int FLAG_OFFSET = 15;
	protected static final int FLAG_LENGTH = 1;
	protected static final int SENDER_OFFSET = 16;
	protected static final int SENDER_LENGTH = 10;
	protected static final int RECEIVER_OFFSET = 26;
	protected static final int RECEIVER_LENGTH = 10;

	protected static final int MESSAGE_OFFSET = 58;
	protected static final int MESSAGE_LENGTH = 4;
	protected static final int PROCESS_LENGTH = 3;
	protected static final int NUMBER_OFFSET = 65;
	protected static final int NUMBER_LENGTH = 6;

	protected static final int RESPONSE_OFFSET = 85;
	protected static final int RESPONSE_LENGTH = 4;

	/**
	 * Starts false and only the public analyze sets it to true; nothing here sets it back to
	 * false.
	 */
	private boolean received = false;

	public LgupRealTimeCms(Activity meta) {
		super(meta);
	}

	@Override
	public void analyze(AdapterParameter ap) throws IGateException {
		// Set before delegating, so any getTransactionId call from then on reads the sender field.
		received = true;
		super.analyze(ap);
	}

	/**
	 * Left empty because every getter decodes its own field from the buffer on each call.
	 */
	@Override
	protected void analyze(AdapterParameter ap, boolean request) throws IGateException {
	}

	@Override
	protected int getTelegramType(AdapterParameter ap, boolean request) throws IGateException {
		byte[] buffer = request ? (byte[]) ap.getRequestData() : (byte[]) ap.getResponseData();
		// A flag character of "2" at offset 15 gives type 1, and any other value gives 0.
		return Objects.equals("2", StringCodec.decode(buffer, FLAG_OFFSET, FLAG_LENGTH, ap.getAdapter().getCharset())) ? 1 : 0;
	}

	@Override
	protected String getTransactionId(AdapterParameter ap, boolean request) throws IGateException {
		Adapter adapter = ap.getAdapter();
		byte[] buffer = request ? (byte[]) ap.getRequestData() : (byte[]) ap.getResponseData();
		int offset, length;

		// The 10-character sender field at 16 or receiver field at 26 is followed by the
		// 6-character number at 65, giving a 16-character id.
		if (received) {
			offset = SENDER_OFFSET;
			length = SENDER_LENGTH;
		} else {
			offset = RECEIVER_OFFSET;
			length = RECEIVER_LENGTH;
		}

		String transactionID = StringCodec.decode(buffer, offset, length, adapter.getCharset());
		transactionID += StringCodec.decode(buffer, NUMBER_OFFSET, NUMBER_LENGTH, adapter.getCharset());

		return transactionID;
	}

	@Override
	protected String getMessageId(AdapterParameter ap, boolean request) throws IGateException {
		byte[] buffer = request ? (byte[]) ap.getRequestData() : (byte[]) ap.getResponseData();
		Adapter adapter = ap.getAdapter();
		String s = StringCodec.decode(buffer, MESSAGE_OFFSET, MESSAGE_LENGTH, adapter.getCharset());
		// '/' + String concatenates as text, so message "0200" and process "100" give "0200/100".
		s += '/' + StringCodec.decode(buffer, MESSAGE_OFFSET + MESSAGE_LENGTH, PROCESS_LENGTH, adapter.getCharset());
		return s;
	}

	@Override
	protected String getResponse(AdapterParameter ap) throws IGateException {
		byte[] buffer = (byte[]) ap.getResponseData();
		return StringCodec.decode(buffer, RESPONSE_OFFSET, RESPONSE_LENGTH, ap.getAdapter().getCharset());
	}
}
