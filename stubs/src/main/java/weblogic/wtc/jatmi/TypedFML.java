// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TypedFML (a 16-bit FML buffer).
package weblogic.wtc.jatmi;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An FML buffer keeping what is put in, by field id and occurrence.
 */
public class TypedFML implements FML, TypedBuffer {
	private static final long serialVersionUID = 1L;
	private final TreeMap<Integer, List<Object>> fields = new TreeMap<Integer, List<Object>>();

	@Override
	public String getType() {
		return "FML";
	}

	@Override
	public void Fchg(int fldid, int occurrence, Object value) {
		List<Object> values = fields.computeIfAbsent(fldid, k -> new ArrayList<Object>());
		while (values.size() <= occurrence) {
			values.add(null);
		}
		values.set(occurrence, value);
	}

	@Override
	public Object Fget(int fldid, int occurrence) throws Ferror {
		if (occurrence >= Foccur(fldid)) {
			throw new Ferror("no occurrence " + occurrence + " of the field " + fldid);
		}
		return fields.get(fldid).get(occurrence);
	}

	@Override
	public int Foccur(int fldid) {
		List<Object> values = fields.get(fldid);
		return null == values ? 0 : values.size();
	}

	@Override
	public void Fdel(int fldid, int occurrence) throws Ferror {
		Fget(fldid, occurrence);
		List<Object> values = fields.get(fldid);
		values.remove(occurrence);
		if (values.isEmpty()) {
			fields.remove(fldid);
		}
	}

	@Override
	public Iterator<Map.Entry<FmlKey, Object>> Fiterator() {
		List<Map.Entry<FmlKey, Object>> entries = new ArrayList<Map.Entry<FmlKey, Object>>();
		fields.forEach((fldid, values) -> {
			for (int i = 0; i < values.size(); i++) {
				entries.add(new AbstractMap.SimpleEntry<FmlKey, Object>(new FmlKey(fldid, i), values.get(i)));
			}
		});
		return entries.iterator();
	}

	@Override
	public int Fldtype(int fldid) {
		List<Object> values = fields.get(fldid);
		return null != values && values.stream().anyMatch(v -> v instanceof FML) ? 10 : 0;
	}

	/**
	 * Unlike WebLogic's TypedFML, which looks names up in the field table it was built with, this
	 * stub throws Ferror for every name, and Fname below does the same for every id.
	 */
	@Override
	public int Fldid(String name) throws Ferror {
		throw new Ferror("unknown field " + name);
	}

	@Override
	public String Fname(int fldid) throws Ferror {
		throw new Ferror("unknown field " + fldid);
	}
}
