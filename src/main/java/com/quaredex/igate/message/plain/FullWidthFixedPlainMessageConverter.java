/*
 * Extends fixed-width handling for fields whose options carry a FieldFullWidth property, whatever
 * its value. For those fields, text is passed through StringCodec.convToFullwidth on both encode
 * and decode. Short values are padded with the ideographic space U+3000, encoded in the
 * converter's charset, in place of the base padding. All other fields behave as in the base class.
 */
package com.quaredex.igate.message.plain;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.StringCodec;

import java.io.UnsupportedEncodingException;

public class FullWidthFixedPlainMessageConverter extends FixedPlainMessageConverter {

	private byte[] padFullWidth;
	
	public FullWidthFixedPlainMessageConverter(Adapter adapter, Object data) throws UnsupportedEncodingException {
		super(adapter, data);
	}
	
	public FullWidthFixedPlainMessageConverter(final Adapter adapter, final byte[] buffer) {
		super(adapter, buffer, 0, null != buffer ? buffer.length : 0);
	}
	
	public FullWidthFixedPlainMessageConverter(final Adapter adapter, final byte[] buffer, final int offset, final int length) {
		super(adapter, buffer, offset, length);
	}

	@Override
	protected byte[] padding(final Field field, final byte[] source, final int length, byte[] pad) throws IGateException {
		// The full-width pad is computed once and cached. In a multi-byte charset it is several
		// bytes long, so the base class repeats it and may end with a partial copy; for example,
		// UTF-8 gives a 3-byte pad, and a 4-byte gap gets one whole pad plus one byte.
		if (null != field.getFieldOptions().getProperty("FieldFullWidth")) {
			if (null == padFullWidth)
				padFullWidth = getFullWidthPaddingValue();
			pad = padFullWidth;
		}
		return super.padding(field, source, length, pad);
	}

	@Override
	protected byte[] encoding(final FieldImpl field, String source) throws IGateException {
		if (null != field.getFieldOptions().getProperty("FieldFullWidth")) {
			source = new String(StringCodec.convToFullwidth(source.toCharArray()));
		}
		return super.encoding(field, source);
	}
	
	@Override
	protected String decoding(final FieldImpl field, final int len2, final int len1) throws IGateException {
		final String ret = super.decoding(field, len2, len1);
		// Decoded text for these fields is also passed through convToFullwidth, and null stays
		// null.
		return null != ret && null != field.getFieldOptions().getProperty("FieldFullWidth")
				? new String(StringCodec.convToFullwidth(ret.toCharArray())) : ret; 
	}
	
	protected byte[] getFullWidthPaddingValue() throws IGateException {
		return Character.toString((char) 0x3000).getBytes(charset);
	}
	
}
