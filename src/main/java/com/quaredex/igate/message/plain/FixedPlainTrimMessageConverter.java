/*
 * Parses fixed-width fields like its base class but strips trailing whitespace from String fields,
 * which undoes the space padding added on compose; composing is unchanged.
 */
package com.quaredex.igate.message.plain;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.repository.meta.Adapter;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public class FixedPlainTrimMessageConverter extends FixedPlainMessageConverter {

	public FixedPlainTrimMessageConverter(final Adapter adapter, final Object data) throws UnsupportedEncodingException {
		super(adapter, data);
	}
	
	public FixedPlainTrimMessageConverter(final Adapter adapter, final byte[] buffer) {
		super(adapter, buffer, 0, null != buffer ? buffer.length : 0);
	}
	
	public FixedPlainTrimMessageConverter(final Adapter adapter, final byte[] buffer, final int offset, final int length) {
		super(adapter, buffer, offset, length);
	}

	@Override
	protected void decodingCodec(final String activityId, final FieldImpl field, final Object buffer) throws IGateException {
		super.decodingCodec(activityId, field, buffer);
		// The value is replaced only for String fields that isDirty reports; other fields keep the
		// codec's result.
		if (Field.FieldType.String == field.getFieldType() && field.isDirty())
			field.setValue(StringUtils.stripEnd((String) field.getValue(), null));
	}
	
	@Override
	protected String decoding(final FieldImpl field, final int len2, final int len1) throws IGateException {
		final String ret = super.decoding(field, len2, len1);
		// Example: a 5-byte field holding AB and three spaces decodes to AB; stripEnd returns null
		// for null input.
		return Field.FieldType.String == field.getFieldType() ? StringUtils.stripEnd(ret, null) : ret;
	}
	
}
