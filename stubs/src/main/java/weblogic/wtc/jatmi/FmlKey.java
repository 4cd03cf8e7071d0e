// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.FmlKey (a field id and occurrence of an FML buffer).
package weblogic.wtc.jatmi;

/**
 * A field id and occurrence.
 */
public class FmlKey {
	private final int fldid;
	private final int occurrence;

	/**
	 * The key of an occurrence of a field.
	 */
	public FmlKey(int fldid, int occurrence) {
		this.fldid = fldid;
		this.occurrence = occurrence;
	}

	/** The field id. */
	public int get_fldid() {
		return fldid;
	}

	/** The occurrence. */
	public int get_occurrence() {
		return occurrence;
	}
}
