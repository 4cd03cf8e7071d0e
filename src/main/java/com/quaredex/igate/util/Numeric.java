package com.quaredex.igate.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Decimal value of a numeric field, with the field's fixed length and scale (0 when it has none).
 * The value keeps its own digits; {@link NumericCodec} fits it to the length and scale.
 */
public class Numeric extends Number {

	private static final long serialVersionUID = 1L;

	/**
	 * Field length, dot and sign included; 0 or less for none.
	 */
	public final int length;

	/**
	 * Digits after the dot.
	 */
	public final int scale;

	private final BigDecimal value;

	/**
	 * @param text plain decimal text such as "-7.5"
	 */
	public Numeric(String text) {
		this(text, null, 0, 0);
	}

	/**
	 * @param number the value
	 */
	public Numeric(Number number) {
		this(null, number, 0, 0);
	}

	/**
	 * @param text plain decimal text, or null to take number
	 * @param number the value when text is null
	 * @param length field length
	 * @param scale field scale
	 */
	public Numeric(String text, Number number, int length, int scale) {
		this.value = null != text ? new BigDecimal(text.trim()) : toBigDecimal(number);
		this.length = length;
		this.scale = scale;
	}

	/**
	 * @param numeric the value
	 * @param length field length
	 * @param scale field scale
	 */
	public Numeric(Numeric numeric, int length, int scale) {
		this.value = numeric.value;
		this.length = length;
		this.scale = scale;
	}

	private static BigDecimal toBigDecimal(Number number) {
		if (number instanceof BigDecimal)
			return (BigDecimal) number;
		if (number instanceof BigInteger)
			return new BigDecimal((BigInteger) number);
		if (number instanceof Numeric)
			return ((Numeric) number).value;
		if (number instanceof Double || number instanceof Float)
			return new BigDecimal(number.toString());
		// Other Number types keep only their longValue, and a null number throws
		// NullPointerException here.
		return BigDecimal.valueOf(number.longValue());
	}

	/**
	 * @return the value as the narrowest Number: Integer, Long or BigInteger for whole values,
	 *         BigDecimal otherwise
	 */
	public Number toNumber() {
		// Stripping lets 5.00 count as whole and return Integer 5.
		BigDecimal v = value.stripTrailingZeros();
		if (0 < v.scale())
			return v;
		BigInteger i = v.toBigInteger();
		// bitLength leaves out the sign, so -2^31 (31 bits) stays Integer and 2^31 (32 bits)
		// becomes Long.
		if (32 > i.bitLength())
			return i.intValue();
		if (64 > i.bitLength())
			return i.longValue();
		return i;
	}

	@Override
	public int intValue() {
		return value.intValue();
	}

	@Override
	public long longValue() {
		return value.longValue();
	}

	@Override
	public float floatValue() {
		return value.floatValue();
	}

	@Override
	public double doubleValue() {
		return value.doubleValue();
	}

	/**
	 * @return plain decimal text, without exponent
	 */
	@Override
	public String toString() {
		return value.toPlainString();
	}
}
