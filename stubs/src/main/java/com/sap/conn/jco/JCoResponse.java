// Stand-in for SAP JCo's JCoResponse: export and table parameters of one function call.
package com.sap.conn.jco;

/**
 * Export parameters followed by table parameters of a function call.
 */
public class JCoResponse extends JCoRecord {
	JCoResponse(JCoFunctionTemplate template) {
		super(template.join(template.exports, template.tables));
	}
}
