// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.FldTbl (an FML field table).
package weblogic.wtc.jatmi;

/**
 * Maps FML field names to ids and back.
 */
public interface FldTbl {
	/**
	 * The id of a name, or -1 when the table does not have it.
	 */
	int name_to_Fldid(String name);

	/**
	 * The name of an id, or null when the table does not have it.
	 */
	String Fldid_to_name(int fldid);
}
