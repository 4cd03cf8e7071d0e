// Stand-in for SAP JCo's JCoTable: the rows of a table parameter, with a current row.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one record layout. The fields read and write the current row.
 */
public class JCoTable extends JCoRecord {
	private final List<Object[]> rows = new ArrayList<>();
	private int row = -1;

	JCoTable(JCoMetaData meta) {
		super(meta);
		values = null;
	}

	/** True when the table has no rows. */
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	/** Moves to the next row; false, staying put, at the last one. */
	public boolean nextRow() {
		if (row + 1 >= rows.size())
			return false;
		values = rows.get(++row);
		return true;
	}

	/** Adds an empty row at the end and makes it current. */
	public void appendRow() {
		rows.add(newRow());
		row = rows.size() - 1;
		values = rows.get(row);
	}

	@Override
	void copyFrom(JCoRecord from) {
		JCoTable table = (JCoTable) from;
		for (Object[] r : table.rows) {
			appendRow();
			JCoRecord source = new JCoRecord(table.meta);
			source.values = r;
			super.copyFrom(source);
		}
		row = rows.isEmpty() ? -1 : 0;
		values = rows.isEmpty() ? null : rows.get(0);
	}
}
