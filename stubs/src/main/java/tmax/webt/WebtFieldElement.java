// Stand-in for TmaxSoft WebT's tmax.webt.WebtFieldElement (one occurrence of a field).
package tmax.webt;

/**
 * One occurrence of a field buffer's field, read as the type asked.
 */
public interface WebtFieldElement {
	/** The field holding this element. */
	WebtField getField();

	/** The value as short. */
	short shortValue();

	/** The value as int. */
	int intValue();

	/** The value as long. */
	long longValue();

	/** The value as float. */
	float floatValue();

	/** The value as double. */
	double doubleValue();

	/** The value as text; bytes are decoded with the charset. */
	String stringValue(String charset);

	/** The value as bytes; text is encoded with the buffer's charset. */
	byte[] bytesValue();
}
