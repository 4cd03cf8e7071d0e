/*
 * Computes the remainder of dividing the first operand by the second, using the promotion rules
 * shared with the other arithmetic operators. Numeric operands are unwrapped. Each side is flagged
 * as big, fractional or 64-bit, and the widest combination selects BigDecimal, BigInteger, Double,
 * Long, Float or Integer arithmetic. Non-Number operands, including null, cause an
 * IllegalArgumentException listing both classes.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.util.Numeric;

import java.math.BigDecimal;
import java.math.BigInteger;

public class RemainderOperator extends MappingOperator
{
	public RemainderOperator()
	{
		super(32);
	}

	@Override
	protected Object operate(Object op1, Object op2) throws IGateException
	{
		// Both operands are unwrapped before either is classified, so a Numeric on either side
		// behaves as its Number.
		if (op1 instanceof Numeric) op1 = ((Numeric)op1).toNumber();
		if (op2 instanceof Numeric) op2 = ((Numeric)op2).toNumber();

		// The flags are final and assigned on every non-throwing branch, so the compiler
		// guarantees each is set before use.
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

		// Example: BigDecimal 7.5 rem Integer 2 gives BigDecimal 1.5, and Long 7 rem Integer 3
		// gives Long 1.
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
				// BigDecimal.remainder throws ArithmeticException when the divisor is zero.
				return v1.remainder(v2);
			} else {
				BigInteger v1 = bigNum1 ?
									(BigInteger)op1 :
									BigInteger.valueOf(((Number)op1).longValue());
				BigInteger v2 = bigNum2 ?
									(BigInteger)op2 :
									BigInteger.valueOf(((Number)op2).longValue());
				// The result takes the sign of the dividend, so -7 rem 3 gives -1, and a zero
				// divisor throws ArithmeticException.
				return v1.remainder(v2);
			}
		} else {
			if (doubleNum1 || doubleNum2) {
				if (decNum1 || decNum2) {
					// Floating-point remainder by zero yields NaN instead of throwing, for example
					// 5.0 % 0.0.
					return new Double(((Number)op1).doubleValue() % ((Number)op2).doubleValue());
				} else {
					// Integer remainder by zero throws ArithmeticException, unlike the Double and
					// Float branches.
					return new Long(((Number)op1).longValue() % ((Number)op2).longValue());
				}
			} else {
				if (decNum1 || decNum2) {
					return new Float(((Number)op1).floatValue() % ((Number)op2).floatValue());
				} else {
					return new Integer(((Number)op1).intValue() % ((Number)op2).intValue());
				}
			}
		}
	}
}
// end of RemainderOperator.java
