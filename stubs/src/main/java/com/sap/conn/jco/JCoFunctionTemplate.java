// Stand-in for SAP JCo's JCoFunctionTemplate: the parameter lists of one function module.
package com.sap.conn.jco;

/**
 * A function module's import, export and table parameter lists (each may be null).
 */
public class JCoFunctionTemplate {
	private final String name;
	final JCoMetaData imports, exports, tables;

	JCoFunctionTemplate(String name, JCoMetaData imports, JCoMetaData exports, JCoMetaData tables) {
		this.name = name;
		this.imports = imports;
		this.exports = exports;
		this.tables = tables;
	}

	/** Function module name. */
	public String getName() {
		return name;
	}

	/** Import parameters, or null. */
	public JCoMetaData getImportParameterList() {
		return imports;
	}

	/** Export parameters, or null. */
	public JCoMetaData getExportParameterList() {
		return exports;
	}

	/** Table parameters, or null. */
	public JCoMetaData getTableParameterList() {
		return tables;
	}

	/** Joins lists a and b into one record layout named after the function. */
	JCoMetaData join(JCoMetaData a, JCoMetaData b) {
		JCoMetaData meta = new JCoMetaData(name);
		for (JCoMetaData list : new JCoMetaData[] { a, b })
			for (int i = 0; null != list && i < list.getFieldCount(); i++)
				meta.add(list.getName(i), list.getType(i), list.getRecordMetaData(i));
		return meta;
	}
}
