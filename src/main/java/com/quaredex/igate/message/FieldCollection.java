/*
 * Field that holds child fields, which are fetched, read and written by position; every accessor
 * may raise IGateException.
 */
package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;

public interface FieldCollection extends Field {

	public int getSize() throws IGateException;
	
	public Field getField(int index) throws IGateException;
	
	public Object getFieldValue(int index) throws IGateException;
	
	public void setFieldValue(int index, Object value) throws IGateException;
	
}
