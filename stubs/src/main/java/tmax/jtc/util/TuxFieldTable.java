// Stand-in for TmaxSoft JTC's tmax.jtc.util.TuxFieldTable (a Tuxedo field table of ids and names).
package tmax.jtc.util;

/**
 * Maps field names to ids and back.
 */
public interface TuxFieldTable {
	/**
	 * The id of a field name.
	 */
	int getFieldId(String name);

	/**
	 * The name of an id, or null when the table does not have it.
	 */
	String getFieldName(int id);
}
