// Stand-in for TmaxSoft WebT's tmax.webt.WebtFDLKeyTable (the FDL table of field keys and names).
package tmax.webt;

/**
 * Maps FDL field names to keys and back.
 */
public interface WebtFDLKeyTable {
	/**
	 * The key of a field name.
	 */
	int getKey(String name);

	/**
	 * The name of a key, or null when the table does not have it.
	 */
	String getKeyName(int key);
}
