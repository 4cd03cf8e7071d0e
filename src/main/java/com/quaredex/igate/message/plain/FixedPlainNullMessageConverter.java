/*
 * Behaves like the fixed-width converter except that short text fields are filled with zero bytes
 * instead of spaces. Only getPaddingValue is overridden, and the base class caches its result.
 */
package com.quaredex.igate.message.plain;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Adapter;

import java.io.UnsupportedEncodingException;

public class FixedPlainNullMessageConverter extends FixedPlainMessageConverter {

	public FixedPlainNullMessageConverter(Adapter adapter, Object data) throws UnsupportedEncodingException {
		super(adapter, data);
	}
	
	public FixedPlainNullMessageConverter(final Adapter adapter, final byte[] buffer) {
		super(adapter, buffer, 0, null != buffer ? buffer.length : 0);
	}
	
	public FixedPlainNullMessageConverter(final Adapter adapter, final byte[] buffer, final int offset, final int length) {
		super(adapter, buffer, offset, length);
	}
	
	@Override
	protected byte[] getPaddingValue() throws IGateException {
		return new byte[] { 0 };
	}

}
