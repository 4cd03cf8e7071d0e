// Stand-in for SAP JCo's JCoFieldIterator.
package com.sap.conn.jco;

/**
 * Iterates the fields of a record in metadata order.
 */
public class JCoFieldIterator {
	private final JCoRecord record;
	private int index;

	JCoFieldIterator(JCoRecord record) {
		this.record = record;
	}

	/** True while fields remain. */
	public boolean hasNextField() {
		return index < record.meta.getFieldCount();
	}

	/** The next field. */
	public JCoField nextField() {
		return new JCoField(record, index++);
	}
}
