// Stand-in for SAP JCo's JCoField: one field of a record, read and written in place.
package com.sap.conn.jco;

/**
 * A field of a record (of a table: of its current row).
 */
public class JCoField {
	private final JCoRecord record;
	private final int index;

	JCoField(JCoRecord record, int index) {
		this.record = record;
		this.index = index;
	}

	/** JCo type code. */
	public int getType() {
		return record.meta.getType(index);
	}

	/** Field name. */
	public String getName() {
		return record.meta.getName(index);
	}

	/** Value last set (see JCoRecord for the initial values); the record or table of a structure or table field. */
	public Object getValue() {
		return record.values[index];
	}

	/** Sets the value as given. */
	public void setValue(Object value) {
		// Stored unconverted; JCo converts to the field's type.
		record.values[index] = value;
	}

	/** Record of a structure field. */
	public JCoRecord getStructure() {
		return (JCoRecord) record.values[index];
	}

	/** Table of a table field. */
	public JCoTable getTable() {
		return (JCoTable) record.values[index];
	}
}
