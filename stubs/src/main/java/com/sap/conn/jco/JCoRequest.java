// Stand-in for SAP JCo's JCoRequest: import and table parameters of one function call.
package com.sap.conn.jco;

/**
 * Import parameters followed by table parameters of a function call.
 */
public class JCoRequest extends JCoRecord {
	final JCoFunctionTemplate template;

	JCoRequest(JCoFunctionTemplate template) {
		super(template.join(template.imports, template.tables));
		this.template = template;
	}

	/** Function module name. */
	public String getName() {
		return template.getName();
	}

	/**
	 * Calls the function through the destination's SAP system and returns its export and table
	 * parameters.
	 */
	public JCoResponse execute(JCoDestination destination) throws JCoException {
		return SapSystem.call(destination, this);
	}
}
