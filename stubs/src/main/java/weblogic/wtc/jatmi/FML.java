// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.FML (an FML buffer: fields by id, each with occurrences).
package weblogic.wtc.jatmi;

import java.util.Iterator;
import java.util.Map;

/**
 * An FML buffer.
 */
public interface FML {
	/** Sets the occurrence of the field (filling a gap with nulls). */
	void Fchg(int fldid, int occurrence, Object value) throws Ferror;

	/** The occurrence of the field; Ferror when it is not there. */
	Object Fget(int fldid, int occurrence) throws Ferror;

	/** How many occurrences the field has (0 when absent). */
	int Foccur(int fldid) throws Ferror;

	/** Removes the occurrence; later ones move down. */
	void Fdel(int fldid, int occurrence) throws Ferror;

	/** Every occurrence by field id, then occurrence. */
	Iterator<Map.Entry<FmlKey, Object>> Fiterator();

	/** 10 for a field holding an embedded FML buffer, else 0. */
	int Fldtype(int fldid);

	/** The id of a field name; Ferror, as the buffer has no field table of its own. */
	int Fldid(String name) throws Ferror;

	/** The name of a field id; Ferror, as the buffer has no field table of its own. */
	String Fname(int fldid) throws Ferror;
}
