/*
 * Builds an individual ('v') wrapper record holding a HEAD sub-record from the
 * file.message.record.HEAD property and, when a message type is given, a BODY sub-record chosen
 * the same way as in the parent class.
 */
package com.quaredex.igate.message.file;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Adapter;

public class HeaderedFileProtocolMessageConverter extends FileProtocolMessageConverter {

	public static final String MSG_HEAD = "HEAD";
	public static final String MSG_BODY = "BODY";

	protected final String header;
	public HeaderedFileProtocolMessageConverter(Adapter adapter, Object data) {
		super(adapter, data);
		this.header = adapter.getProperty(FILE_MESSAGE_RECORD + "." + MSG_HEAD, (String) null);
	}

	@Override
	public Record createRecord(String messageType) throws IGateException {
		Record record = createRecord("EFD_INDIVIDUAL", 'v');
		record.addRecord(header, MSG_HEAD);
		// A null message type yields a record with only the header.
		if (null != messageType) {
			record.addRecord((null == body) ? adapter.getProperty(FILE_MESSAGE_RECORD + "." + messageType, (String) null) : body, MSG_BODY);
		}
		return record;
	}

}
