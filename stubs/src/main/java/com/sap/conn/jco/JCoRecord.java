// Stand-in for SAP JCo's JCoRecord: the field values of a parameter list or structure.
package com.sap.conn.jco;

import java.util.Date;

/**
 * Values of the fields a JCoMetaData lists. Structure and table fields hold a nested record or
 * table; other fields hold the value last set. Until set, date and time fields hold the epoch
 * (JcoRecordUtils reads them as Date without a null check) and the others null.
 */
public class JCoRecord {
	final JCoMetaData meta;
	Object[] values;

	JCoRecord(JCoMetaData meta) {
		this.meta = meta;
		this.values = newRow();
	}

	Object[] newRow() {
		Object[] row = new Object[meta.getFieldCount()];
		for (int i = 0; i < row.length; i++) {
			if (JCoMetaData.TYPE_STRUCTURE == meta.getType(i))
				row[i] = new JCoRecord(meta.getRecordMetaData(i));
			else if (JCoMetaData.TYPE_TABLE == meta.getType(i))
				row[i] = new JCoTable(meta.getRecordMetaData(i));
			else if (JCoMetaData.TYPE_DATE == meta.getType(i) || JCoMetaData.TYPE_TIME == meta.getType(i))
				row[i] = new Date(0);
		}
		return row;
	}

	/**
	 * Iterates the fields in metadata order.
	 */
	public JCoFieldIterator getFieldIterator() {
		return new JCoFieldIterator(this);
	}

	/**
	 * Copies the values of the same-named fields of from, as a call carries them: nested
	 * records and tables are copied too, and a copied table stands on its first row.
	 */
	void copyFrom(JCoRecord from) {
		for (int i = 0; i < from.meta.getFieldCount(); i++)
			for (int j = 0; j < meta.getFieldCount(); j++)
				if (meta.getName(j).equals(from.meta.getName(i)))
					copyValue(from.values[i], j);
	}

	void copyValue(Object value, int index) {
		if (value instanceof JCoRecord)
			((JCoRecord) values[index]).copyFrom((JCoRecord) value);
		else
			values[index] = value;
	}
}
