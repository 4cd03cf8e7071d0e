/*
 * Adds two operands. When both are Strings, it concatenates them instead. Otherwise Numeric
 * operands are unwrapped and each side is classified as big, fractional or 64-bit. The widest
 * combination then picks a BigDecimal, BigInteger, Double, Long, Float or Integer sum. Mixing a
 * String with a number, or passing null or any other non-Number, ends in an
 * IllegalArgumentException naming both operand classes.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.util.Numeric;

import java.math.BigDecimal;
import java.math.BigInteger;

public class PlusOperator extends MappingOperator
{
	public PlusOperator()
	{
		super(28);
	}

	@Override
	protected Object operate(Object op1, Object op2) throws IGateException
	{
		// Concatenation needs both sides to be Strings. "a" plus Integer 1 falls through to the
		// numeric checks and is rejected there.
		if (op1 instanceof String && op2 instanceof String)
			return (String)op1 + (String)op2;

		// toNumber() turns a Numeric into a plain Number so the classification below can accept
		// it.
		if (op1 instanceof Numeric) op1 = ((Numeric)op1).toNumber();
		if (op2 instanceof Numeric) op2 = ((Numeric)op2).toNumber();

		// doubleNum is set for Double and Long alike, since it marks 64-bit width. decNum marks
		// BigDecimal, Double and Float.
		final boolean bigNum1, doubleNum1, decNum1,
					  bigNum2, doubleNum2, decNum2;

		if (op1 instanceof BigDecimal) {
			bigNum1 = true;
			doubleNum1 = false;
			decNum1 = true;
		} else if (op1 instanceof BigInteger) {
			bigNum1 = true;
			doubleNum1 = false;
			decNum1 = false;
		} else if (op1 instanceof Double) {
			bigNum1 = false;
			doubleNum1 = true;
			decNum1 = true;
		} else if (op1 instanceof Float) {
			bigNum1 = false;
			doubleNum1 = false;
			decNum1 = true;
		} else if (op1 instanceof Long) {
			bigNum1 = false;
			doubleNum1 = true;
			decNum1 = false;
		} else if (op1 instanceof Number) {
			bigNum1 = false;
			doubleNum1 = false;
			decNum1 = false;
		} else {
			throw new IllegalArgumentException("Argument's class is " +
											   ((null != op1)?op1.getClass().getName():"null") + " and " +
											   ((null != op2)?op2.getClass().getName():"null"));
		}

		if (op2 instanceof BigDecimal) {
			bigNum2 = true;
			doubleNum2 = false;
			decNum2 = true;
		} else if (op2 instanceof BigInteger) {
			bigNum2 = true;
			doubleNum2 = false;
			decNum2 = false;
		} else if (op2 instanceof Double) {
			bigNum2 = false;
			doubleNum2 = true;
			decNum2 = true;
		} else if (op2 instanceof Float) {
			bigNum2 = false;
			doubleNum2 = false;
			decNum2 = true;
		} else if (op2 instanceof Long) {
			bigNum2 = false;
			doubleNum2 = true;
			decNum2 = false;
		} else if (op2 instanceof Number) {
			bigNum2 = false;
			doubleNum2 = false;
			decNum2 = false;
		} else {
			throw new IllegalArgumentException("Argument's class is " +
											   ((null != op1)?op1.getClass().getName():"null") + " and " +
											   ((null != op2)?op2.getClass().getName():"null"));
		}

		// Examples: BigInteger 2 plus Long 3 gives BigInteger 5. Double 1.5 plus Integer 2 gives
		// Double 3.5. Float 1.5f plus Short 2 gives Float 3.5.
		if (bigNum1 || bigNum2) {
			if (decNum1 || decNum2) {
				BigDecimal v1 = bigNum1 ?
									(decNum1 ? (BigDecimal)op1 :
											   new BigDecimal((BigInteger)op1)) :
									(decNum1 ? BigDecimal.valueOf(((Number)op1).doubleValue()) :
											   BigDecimal.valueOf(((Number)op1).longValue()));
				BigDecimal v2 = bigNum2 ?
									(decNum2 ? (BigDecimal)op2 :
											   new BigDecimal((BigInteger)op2)) :
									(decNum2 ? BigDecimal.valueOf(((Number)op2).doubleValue()) :
											   BigDecimal.valueOf(((Number)op2).longValue()));
				// The sum keeps the larger operand scale, so 1.5 plus 2.25 gives 3.75.
				return v1.add(v2);
			} else {
				BigInteger v1 = bigNum1 ?
									(BigInteger)op1 :
									BigInteger.valueOf(((Number)op1).longValue());
				BigInteger v2 = bigNum2 ?
									(BigInteger)op2 :
									BigInteger.valueOf(((Number)op2).longValue());
				return v1.add(v2);
			}
		} else {
			if (doubleNum1 || doubleNum2) {
				if (decNum1 || decNum2) {
					return new Double(((Number)op1).doubleValue() + ((Number)op2).doubleValue());
				} else {
					// Long addition wraps, so Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
					return new Long(((Number)op1).longValue() + ((Number)op2).longValue());
				}
			} else {
				if (decNum1 || decNum2) {
					return new Float(((Number)op1).floatValue() + ((Number)op2).floatValue());
				} else {
					// Integer, Short and Byte operands meet here as int, so the sum is always an
					// Integer.
					return new Integer(((Number)op1).intValue() + ((Number)op2).intValue());
				}
			}
		}
	}
}
// end of PlusOperator.java
