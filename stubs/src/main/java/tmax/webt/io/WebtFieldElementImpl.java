// Stand-in for TmaxSoft WebT's tmax.webt.io.WebtFieldElementImpl (one stored occurrence of a field).
package tmax.webt.io;

import java.io.Serializable;
import java.nio.charset.Charset;

import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;

/**
 * Keeps the value as put in (Short, Integer, Long, Float, Double, String or byte[]).
 */
public class WebtFieldElementImpl implements WebtFieldElement, Serializable {
	private static final long serialVersionUID = 1L;
	private final WebtField field;
	private final Object value;
	private final String charset;

	/**
	 * An occurrence of the field.
	 */
	public WebtFieldElementImpl(WebtField field, Object value, String charset) {
		this.field = field;
		this.value = value;
		this.charset = charset;
	}

	/**
	 * The type code of the value (see WebtField.getFieldType).
	 */
	public int getType() {
		return value instanceof Short ? 2 : value instanceof Integer ? 3 : value instanceof Long ? 4 : value instanceof Float ? 5
			: value instanceof Double ? 6 : value instanceof byte[] ? 8 : 7;
	}

	@Override
	public WebtField getField() {
		return field;
	}

	private Number number() {
		return value instanceof Number ? (Number) value : new java.math.BigDecimal(stringValue(charset).trim());
	}

	@Override
	public short shortValue() {
		return number().shortValue();
	}

	@Override
	public int intValue() {
		return number().intValue();
	}

	@Override
	public long longValue() {
		return number().longValue();
	}

	@Override
	public float floatValue() {
		return number().floatValue();
	}

	@Override
	public double doubleValue() {
		return number().doubleValue();
	}

	@Override
	public String stringValue(String charset) {
		return value instanceof byte[] ? new String((byte[]) value, null == charset ? Charset.defaultCharset() : Charset.forName(charset)) : value.toString();
	}

	@Override
	public byte[] bytesValue() {
		return value instanceof byte[] ? (byte[]) value : value.toString().getBytes(null == charset ? Charset.defaultCharset() : Charset.forName(charset));
	}

	/**
	 * The value as text, for dumps.
	 */
	public String getAsString(String charset) {
		return stringValue(charset);
	}
}
