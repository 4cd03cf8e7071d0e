// Stand-in for TmaxSoft WebT's tmax.webt.io.WebtBufferImpl (the concrete buffer, with the field operations).
package tmax.webt.io;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtField;

/**
 * A buffer whose fields can be made, found and removed by key.
 */
public class WebtBufferImpl extends WebtBuffer {
	private static final long serialVersionUID = 1L;

	protected WebtBufferImpl(int bufferType, String charset, WebtHeader header) {
		super(bufferType, charset, header);
	}

	/**
	 * The field of the key, made empty when missing.
	 */
	public WebtField createField(int key) {
		return fields.computeIfAbsent(key, k -> new WebtField(k, charset));
	}

	/**
	 * The field of the key, or null.
	 */
	public WebtField getField(int key) {
		return fields.get(key);
	}

	/**
	 * Removes the field of the key.
	 */
	public void removeField(int key) {
		fields.remove(key);
	}
}
