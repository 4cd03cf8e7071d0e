/*
 * Converts JCo records to and from ValueObject trees, recursing into structures and tables, and
 * renders ValueObjects for logging. Each nested call extends a backslash-separated path so that an
 * error names the field it hit; field F inside structure S reads as "\S\F".
 */
package com.quaredex.igate.session.sap;

import com.quaredex.igate.exception.IGateMessageException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class JcoRecordUtils {
	public static ValueObject readRecord(JCoRecord record, String pathPrefix) throws IGateMessageException {
		ValueObject vo = new ValueObject();
		
		JCoFieldIterator fitr = record.getFieldIterator();
		while (fitr.hasNextField()) {
			JCoField field = fitr.nextField();
			
			Object oValue;
			try {
				switch (field.getType()) {
				case JCoMetaData.TYPE_DATE:
				case JCoMetaData.TYPE_TIME:
					Date dValue = (Date) field.getValue();
					// Dates and times become Timestamps, and a null value stays null.
					oValue = null == dValue ? null : new Timestamp(dValue.getTime());
					break;
				case JCoMetaData.TYPE_STRUCTURE:
					oValue = readRecord(field.getStructure(), pathPrefix + '\\' + field.getName());
					break;
				case JCoMetaData.TYPE_TABLE:
					JCoTable table = field.getTable();
					ValueArray va = new ValueArray();
					// Rows are read from the table's current row onward, and an empty table gives
					// an empty array.
					while (!table.isEmpty()) {
						va.add(readRecord(table, pathPrefix + '\\' + field.getName()));
						if (!table.nextRow())
							break;
					}
					oValue = va;
					break;
				default:
					oValue = field.getValue();
				}
			} catch (Throwable t) {
				throw new IGateMessageException(t, "EGCM0073", "[EGCM0073] Fail to parse the field {0} : {1}",
						pathPrefix + '\\' + field.getName(), t.toString());
			}
			
			vo.put(field.getName(), oValue);
		}
    	
    	return vo;
	}
	
	public static JCoRecord writeRecord(JCoRecord record, ValueObject vo, String pathPrefix) throws IGateMessageException {
		JCoFieldIterator fitr = record.getFieldIterator();
		while (fitr.hasNextField()) {
			JCoField field = fitr.nextField();
			
			Object oValue = vo.get(field.getName());
			// A missing or null entry is skipped, leaving the JCo field's value as it was.
			if (null == oValue)
				continue;

			try {
				switch (field.getType()) {
				case JCoMetaData.TYPE_DATE:
				case JCoMetaData.TYPE_TIME:
					// Date and time fields expect a Timestamp, and decimal fields expect a String;
					// any other type fails with a cast error that is reported as EGCM0072.
					field.setValue(new Date(((Timestamp) oValue).getTime()));
					break;
				case JCoMetaData.TYPE_BCD:
				case JCoMetaData.TYPE_DECF16:
				case JCoMetaData.TYPE_DECF34:
					field.setValue(new BigDecimal((String) oValue));
					break;
				case JCoMetaData.TYPE_STRUCTURE:
					writeRecord(field.getStructure(), (ValueObject) oValue, pathPrefix + '\\' + field.getName());
					break;
				case JCoMetaData.TYPE_TABLE:
					JCoTable table = field.getTable();
					for (Object nrow : (ValueArray) oValue) {
						// Each row is appended after any rows already in the table and then
						// filled.
						table.appendRow();
						writeRecord(table, (ValueObject) nrow, pathPrefix + '\\' + field.getName());
					}
					break;
				default:
					field.setValue(oValue);
				}
			} catch (Throwable t) {
				throw new IGateMessageException(t, "EGCM0072", "[EGCM0072] Fail to compose the field {0} : {1}",
						pathPrefix + '\\' + field.getName(), t.toString());
			}
		}
    	
    	return record;
	}
	
	public static String dump(ValueObject vo, int max) {
		if (null == vo)
			return "null";
		
		// With Integer.MAX_VALUE the whole object is printed. Otherwise only the first max
		// top-level entries are kept, with nested objects and arrays shown empty. With max 2, if
		// iteration meets a=1 then b={x=1}, the output holds a=1 and b={}.
		if (Integer.MAX_VALUE != max) {
			ValueObject dvo = new ValueObject();

			for (Map.Entry<String, Object> en : vo.getValue().entrySet()) {
				// A max of zero or less prints an empty object.
				if (0 >= max)
					break;
				--max;

				Object oValue = en.getValue();
				if (oValue instanceof ValueObject)
					dvo.put(en.getKey(), new ValueObject());
				else if (oValue instanceof ValueArray)
					dvo.put(en.getKey(), new ValueArray());
				else
					dvo.put(en.getKey(), oValue);
			}
			vo = dvo;
		}
		
		return vo.toString();
	}
}
