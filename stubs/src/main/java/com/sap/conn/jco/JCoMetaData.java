// Stand-in for SAP JCo's JCoMetaData: the fields of a parameter list, structure or table row.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/**
 * Named list of fields, each with a JCo type code and, for structures and tables, the metadata of
 * its record.
 */
public class JCoMetaData {
	/** Type codes, as 005 JcoInitializer.makeField reads them. */
	public static final int TYPE_DATE = 1, TYPE_BCD = 2, TYPE_TIME = 3, TYPE_STRUCTURE = 17, TYPE_DECF16 = 23,
			TYPE_DECF34 = 24, TYPE_TABLE = 99;

	private final String name;
	private final List<String> names = new ArrayList<>();
	private final List<Integer> types = new ArrayList<>();
	private final List<JCoMetaData> records = new ArrayList<>();

	JCoMetaData(String name) {
		this.name = name;
	}

	void add(String field, int type, JCoMetaData record) {
		names.add(field);
		types.add(type);
		records.add(record);
	}

	/** Name of the list, structure or table type. */
	public String getName() {
		return name;
	}

	/** Number of fields. */
	public int getFieldCount() {
		return names.size();
	}

	/** Name of the field at index. */
	public String getName(int index) {
		return names.get(index);
	}

	/** The stand-in keeps no field descriptions: always null. */
	public String getDescription(int index) {
		return null;
	}

	/** Type code of the field at index. */
	public int getType(int index) {
		return types.get(index);
	}

	/** Record metadata of a structure or table field, else null. */
	public JCoMetaData getRecordMetaData(int index) {
		return records.get(index);
	}
}
