package com.quaredex.igate.message.valueobject;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.Numeric;

/**
 * Database(jdbc) message converter implements.
 * 
 * 
 */
public class DatabaseMessageConverter extends ValueObjectMessageConverter {
	/**
	 * Constructs an instance.
	 * 
	 * @param adapter Adapter
	 * @param data 입력 및 출력 데이터(the input/output data)
	 */
	public DatabaseMessageConverter(Adapter adapter, Object data) {
		super(adapter, data);
	}

	/**
	 * Database columns take plain numbers, so every numeric type, including Numeric and
	 * PackedDecimal, is returned as a Number rather than through the parent's encoding.
	 */
	@Override
	protected Object encodingNumeric(Field field, Numeric source) throws IGateException {
		return source.toNumber();
	}
}
