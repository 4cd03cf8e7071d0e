package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;

/**
 * Field value caster 
 *
 */
public interface IValueCaster {

	/**
	 * Cast a value to the value type of the field
	 * 
	 * @param field Field
	 * @param value Value
	 * @return Converted value
	 * @throws IGateException
	 */
	public Object casting(Field field, Object value) throws IGateException;
}
