/*
 * Reads and writes fields separated by a configurable byte delimiter instead of fixed widths.
 * setPropertiedMeta resolves the delimiter once, from the meta's field.delimiter hex property or
 * else the adapter's, defaulting to the single byte decoded from hex 09. While composing,
 * formatting writes the delimiter before every field except the first. While parsing, getLength
 * scans forward for the next delimiter. The first flag is shared by both paths and records whether
 * a field has been handled yet.
 */
package com.quaredex.igate.message.plain;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.meta.Adapter;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;

public class DelimiterMessageConverter extends PlainMessageConverter {

	public static final String FIELD_DELIMITER = "field.delimiter";
	public static final String FIELD_DELIMITER_ELIMINATE = "field.delimiter.eliminate";
	
	protected byte[] delimiter;
	protected boolean eliminateDelimiter;
	
	private boolean first = true;
	
	public DelimiterMessageConverter(final Adapter adapter, final Object data) throws UnsupportedEncodingException {
		this(adapter, data instanceof String ? ((String) data).getBytes(adapter.getCharset()) : (byte[]) data);
	}
	
	public DelimiterMessageConverter(final Adapter adapter, final byte[] buffer) {
		super(adapter, buffer, 0, null != buffer ? buffer.length : 0);
	}
	
	public DelimiterMessageConverter(final Adapter adapter, final byte[] buffer, final int offset, final int length) {
		super(adapter, buffer, offset, length);
	}
	
	@Override
	public void setPropertiedMeta(final PropertiedMeta propertiedMeta, final boolean request) throws IGateException {
		super.setPropertiedMeta(propertiedMeta, request);
		// The values are resolved only on the first call, so metas passed in later cannot change
		// the delimiter or the eliminate flag.
		if (null == delimiter) {
			String ret = propertiedMeta.getProperty(FIELD_DELIMITER, null);
			if (null == ret)
				ret = adapter.getProperty(FIELD_DELIMITER, "09");
			try {
				this.delimiter = Hex.decodeHex(ret);
			} catch (Throwable t) {
				// Malformed hex, such as an odd number of digits, is reported together with the
				// property name and value.
				throw new IllegalArgumentException(FIELD_DELIMITER + ":" + ret, t);
			}
			ret = propertiedMeta.getProperty(FIELD_DELIMITER_ELIMINATE, null);
			if (null == ret)
				ret = adapter.getProperty(FIELD_DELIMITER_ELIMINATE, "false");
			this.eliminateDelimiter = Boolean.parseBoolean(ret);
		}
	}
	
	@Override
	protected byte[] formatting(final FieldImpl field, final byte[] source) throws IGateException {
		if (first)
			first = false;
		else
			addComposeData(delimiter);
		return source;
	}
	
	@Override
	protected int getLength(final FieldImpl field) throws IGateException {
		// Skips the delimiter that ended the previous field before scanning again.
		if (!first)
			appendOffset(delimiter.length);
		final int offset = getCurrentOffset();
		if (offset > length)
			throw new ArrayIndexOutOfBoundsException(offset);
		// Example with a one-byte delimiter d and the buffer A B d C D: the first call returns 2,
		// and the next call skips one byte to offset 3, finds no delimiter and returns -1.
		for (int i = offset; length > i; i++) {
			if (delimiter[0] == buffer[i])
				if (1 == delimiter.length) {
					first = false;
					return i - offset;
				} else
					// multi-byte delimiter: the remaining bytes must match as well
					for (int i2 = 1; delimiter.length > i2 && buffer.length > i + i2 && buffer[i + i2] == delimiter[i2]; i2++)
						if (delimiter.length - 1 == i2) {
							first = false;
							return i - offset;
						}
		}
		return -1;
	}
	
	@Override
	public void compose(final Record message, final Log log) throws IGateException {
		super.compose(message, log);
		// Only the outermost record gets a trailing delimiter, and only when
		// field.delimiter.eliminate is not true.
		if (null == message.getParent() && !eliminateDelimiter)
			addComposeData(delimiter);
	}
	
}
