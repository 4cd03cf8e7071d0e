package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;

import java.util.Properties;

/**
 * 가변 또는 고정의 데이터를 가진 하나의 field를 나타낸다.
 *
 */
public interface Field {

	public enum FieldType {
		Byte,
		Short,
		Int,
		Long,
		Float,
		Double,
		String,
		Numeric,
		PackedDecimal,
		Raw,
		Timestamp,
		Boolean,
		Record
	}
	
	/**
	 * The backslash is a path separator in ids, so a literal one must be escaped, as in the
	 * Record.getField examples.
	 */
	public final static char NAME_SEPARATOR = '\\';
	
	public final static char LEFT_BRACKET = '[';
	
	public final static char RIGHT_BRACKET = ']';
	
	public final static char DEPTH_INDICAOTR = '.';
	
	public final static String NAME_SEPARATOR_STRING = "\\";
	
	public final static String LEFT_BRACKET_STRING = "[";
	
	public final static String RIGHT_BRACKET_STRING = "]";
	
	/**
	 * String forms of the separators above, for building or splitting paths with String methods.
	 */
	public final static String DEPTH_INDICAOTR_STRING = ".";
	
	public String getId();
	
	public int getArrayIndex();
	
	/**
	 * ex> "[1]" or "[*]" 
	 */
	public String getIndexId();
	
	/**
	 * ex> "field1" or "field1[1].field2" 
	 */
	public String getName();
	
	/**
	 * ex> "/field1" or "/field1[1].field2" 
	 */
	public String getPath();

	public FieldType getFieldType();
	
	public char getType();

	/**
	 * May throw, so a length can depend on other field values at run time.
	 */
	public int getLength() throws IGateException;
	
	public boolean hasLengthField();
	
	public int getLengthFieldValue() throws IGateException;
	
	public int getScale();
	
	public boolean isArray();
	
	public boolean isHidden();
	
	public boolean isRequired();
	
	public String getFieldValidValue();
	
	public Properties getFieldOptions();
	
	public FieldCollection getParent();
	
	public Object getValue();
	
	public void  setValue(Object object) throws IGateException;

	/**
	 * get Object that is attached at Field as Attribute
	 */
	public Object getAttribute();
	/**
	 * set Object as Attribute to Field
	 */
	public void setAttribute(Object attribute);
	
}
