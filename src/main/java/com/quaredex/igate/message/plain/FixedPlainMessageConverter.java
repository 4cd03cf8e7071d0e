/*
 * Lays out each field at its declared width. On compose, formatting fits each value to the field
 * length. Binary numeric types must match that length exactly. Text and decimal types are
 * right-padded or cut. Raw bytes must match whenever a length is set. On parse, getLength simply
 * returns the declared length. The padding bytes come from getPaddingValue, which is computed once
 * and cached, so subclasses change the padding by overriding that method.
 */
package com.quaredex.igate.message.plain;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.exception.IGateMessageException;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.repository.meta.Adapter;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class FixedPlainMessageConverter extends PlainMessageConverter {

	private byte[] pad;
	
	public FixedPlainMessageConverter(final Adapter adapter, final Object data) throws UnsupportedEncodingException {
		this(adapter, data instanceof String ? ((String) data).getBytes(adapter.getCharset()) : (byte[]) data);
	}
	
	public FixedPlainMessageConverter(final Adapter adapter, final byte[] buffer) {
		super(adapter, buffer, 0, null != buffer ? buffer.length : 0);
	}
	
	public FixedPlainMessageConverter(final Adapter adapter, final byte[] buffer, final int offset, final int length) {
		super(adapter, buffer, offset, length);
	}
	
	@Override
	protected byte[] formatting(final FieldImpl field, byte[] source) throws IGateException {
		final int len = field.getLength();
		switch (field.getFieldType()) {
		case Byte:
		case Short:
		case Int:
		case Long:
		case Float:
		case Double:
			// A missing binary number becomes len zero bytes, and any other length mismatch fails
			// with EGCM0078.
			if (null == source) {
				source = new byte[len];
			} else if (len != source.length)
				throw new IGateException("EGCM0078", "[EGCM0078] The field {0}''s length is {1}. but the actual value is {2}", field.getPath(), Integer.toString(len), Integer.toString(source.length));
			break;
		case String:
		case Numeric:
		case PackedDecimal:
			// With a negative length a present value is left unchanged, and a missing value stays
			// null unless the length is positive.
			if (null == source) {
				if (0 < len)
					source = padding(field, new byte[0], len);
			} else if (len > source.length) {
				source = padding(field, source, len);
			} else if (0 <= len && len < source.length) {
				source = trimming(field, source, len);
			}
			break;
		case Raw:
			if (null == source) {
				if (0 < len)
					source = new byte[len];
			} else if (0 <= len && len != source.length)
				throw new IGateException("EGCM0078", "[EGCM0078] The field {0}''s length is {1}. but the actual value is {2}", field.getPath(), Integer.toString(len), Integer.toString(source.length));
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return source;
	}
	
	@Override
	protected int getLength(final FieldImpl field) throws IGateException {
		return field.getLength();
	}
	
	protected byte[] padding(final Field field, final byte[] source, final int length) throws IGateException {
		// Computed lazily once per converter, and any failure while computing it becomes EGCM0072.
		if (null == pad)
			try {
				pad = getPaddingValue();
			} catch (Throwable th) {
				throw new IGateMessageException(th, "EGCM0072", "[EGCM0072] Fail to compose the field {0} : {1}", field.getPath(), th.toString());
			}
		return padding(field, source, length, pad);
	}
	
	/**
	 * Keeps the first length bytes and drops the rest.
	 */
	protected byte[] trimming(final Field field, final byte[] source, final int length) throws IGateException {
		final byte[] ret = new byte[length];
		System.arraycopy(source, 0, ret, 0, ret.length);
		return ret;
	}
	
	protected byte[] getPaddingValue() throws IGateException {
		return " ".getBytes(charset);
	}
	
	protected byte[] padding(final Field field, final byte[] source, final int length, final byte[] pad) throws IGateException {
		int pos;
		final byte[] ret = new byte[length];
		System.arraycopy(source, 0, ret, 0, source.length);
		// The source bytes stay on the left, and the rest is filled with the pad, repeated whole
		// and then cut. Example: with 3 source bytes, a length of 8 and a 2-byte pad, whole copies
		// land at 3 and 5, then one byte of pad fills position 7.
		if (1 == pad.length)
			Arrays.fill(ret, source.length, ret.length, pad[0]);
		else {
			for (pos = source.length; length >= pos + pad.length; pos += pad.length)
				System.arraycopy(pad, 0, ret, pos, pad.length);
			if (length > pos)
				System.arraycopy(pad, 0, ret, pos, length - pos);
		}
		return ret;
	}
	
}
