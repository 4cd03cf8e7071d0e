/*
 * Field collection of repeated items that can be iterated, resized, and grown or shrunk at an
 * index, each change possibly raising IGateException.
 */
package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;

public interface Array extends FieldCollection, Iterable<Field> {

	public boolean isVariable();
	
	public String getReferenceFieldId() throws IGateException;
	
	public String getRecordId();
	
	public void setSize(int size) throws IGateException;

	public Field insertItem(int index) throws IGateException;

	public Field removeItem(int index) throws IGateException;
	
}
