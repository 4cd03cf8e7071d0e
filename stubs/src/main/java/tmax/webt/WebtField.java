// Stand-in for TmaxSoft WebT's tmax.webt.WebtField (a keyed field of a field buffer, with repeated elements).
package tmax.webt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import tmax.webt.io.WebtFieldElementImpl;

/**
 * A keyed field holding its occurrences in order; a null occurrence is kept as null.
 */
public class WebtField implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int fieldKey;
	private final String charset;
	private final List<WebtFieldElement> elements = new ArrayList<WebtFieldElement>();

	/**
	 * An empty field.
	 */
	public WebtField(int fieldKey, String charset) {
		this.fieldKey = fieldKey;
		this.charset = charset;
	}

	/**
	 * The field key.
	 */
	public int getFieldKey() {
		return fieldKey;
	}

	/**
	 * The number of occurrences.
	 */
	public int size() {
		return elements.size();
	}

	/**
	 * The occurrence at the index (null for a null value).
	 */
	public WebtFieldElement get(int index) {
		return elements.get(index);
	}

	/**
	 * Inserts a value at the index, filling any gap before it with nulls.
	 */
	public void insert(Object value, int index) {
		while (elements.size() < index) {
			elements.add(null);
		}
		elements.add(index, null == value ? null : new WebtFieldElementImpl(this, value, charset));
	}

	/**
	 * The occurrences in order.
	 */
	public Enumeration<WebtFieldElement> getFieldEnumeration() {
		return Collections.enumeration(elements);
	}

	/**
	 * The type of the values put in: 2 short, 3 int, 4 long, 5 float, 6 double, 7 string, 8 bytes
	 * (0 while there is none).
	 */
	public int getFieldType() {
		for (WebtFieldElement element : elements) {
			if (null != element) {
				return ((WebtFieldElementImpl) element).getType();
			}
		}
		return 0;
	}
}
