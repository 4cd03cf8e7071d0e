/*
 * Converts a value to the form a field's type expects before it is stored: numeric types and
 * booleans are decoded from the value's string form, and strings are rendered from numbers or from
 * toString.
 */
package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.util.Numeric;
import com.quaredex.igate.util.NumericCodec;

public class ValueCaster implements IValueCaster {
	
	public ValueCaster() {}
	
	@Override
	public Object casting(Field field, Object value) throws IGateException {
		switch(field.getFieldType()){
		case Byte :	
		case Short :	
		case Int :	
		case Long :	
		case Float :	
		case Double :	
			value = NumericCodec.decode(null, value.toString(), true, false);
			break;
		case String :
			if(value instanceof Number){ 
				// A number is rendered through Numeric and rejected when it is longer than a
				// positive field length; for example, 1234 in a length-3 field throws
				// NumberFormatException.
				String str = (value instanceof Numeric) ? value.toString() : new Numeric((Number)value).toString();	
				int l = field.getLength();
				if(0 < l && l < str.length())
					throw new NumberFormatException("OverFlow : "+str);							
				return str;
			} else return value.toString();
		case Numeric:
		case PackedDecimal:
			// Passes the field itself, and sets the last flag only when the field length is
			// positive.
			value = NumericCodec.decode(field, value.toString(), true, (0 < field.getLength()));
			break;
		case Boolean:
			value =  Boolean.valueOf(value.toString());
			break;
		default:
			// Any other field type returns the value unchanged.
			break;
		}				
		
		return value;
	}

}
