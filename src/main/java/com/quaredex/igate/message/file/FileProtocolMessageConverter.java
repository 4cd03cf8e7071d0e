/*
 * Parses a fixed-layout plain message read from a file into a record. The record layout comes from
 * the file.message.record property when it is set; otherwise a message type is cut from the raw
 * bytes at the configured offset and length and looked up as file.message.record.<type>. Both
 * file-protocol entry points run the same parse and return the built record.
 */
package com.quaredex.igate.message.file;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.plain.FixedPlainMessageConverter;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.nio.charset.Charset;

import org.apache.commons.logging.Log;

public class FileProtocolMessageConverter extends FixedPlainMessageConverter {

	public static final String FILE_CHARSET = "file.charset";
	public static final String FILE_MESSAGE_OFFSET = "file.message.offset";
	public static final String FILE_MESSAGE_LENGTH = "file.message.length";
	public static final String FILE_MESSAGE_RECORD = "file.message.record";

	protected final int messageOffset;
	protected final int messageLength;
	protected final String body;

	public FileProtocolMessageConverter(Adapter adapter, Object data) {
		super(adapter, (byte[]) data);
		// file.charset is optional and overrides the inherited charset; offset and length default
		// to 0.
		final String charsetName = adapter.getProperty(FILE_CHARSET, null);
		if (null != charsetName) {
			this.charset = Charset.forName(charsetName);
		}
		this.messageOffset = adapter.getProperty(FILE_MESSAGE_OFFSET, 0);
		this.messageLength = adapter.getProperty(FILE_MESSAGE_LENGTH, 0);

		this.body = adapter.getProperty(FILE_MESSAGE_RECORD, null);
	}

	@Override
	public Record parseInterfaceFileProtocol(Interface interfaceMeta, Log log) throws IGateException {
		parse(log);
		return record;
	}

	@Override
	public Record parseServiceFileProtocol(Service service, Log log) throws IGateException {
		parse(log);
		return record;
	}

	protected void parse(Log log) throws IGateException {
		// With offset 10 and length 4, bytes 10 to 13 are decoded as the message type; with the
		// defaults of 0 and 0 the type is an empty string.
		this.record = createRecord((null == body) ? new String(buffer, messageOffset, messageLength, charset) : body);
		parse(this.record, log);
	}

	public Record createRecord(String messageType) throws IGateException {
		// When body is set, the type argument is ignored; the record is always created with type
		// 'v'.
		return createRecord((null == body) ? adapter.getProperty(FILE_MESSAGE_RECORD + "." + messageType, null) : body, 'v');
	}

}
