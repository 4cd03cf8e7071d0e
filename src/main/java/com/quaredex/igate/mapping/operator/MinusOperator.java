/*
 * Subtracts the second operand from the first and picks the result type from the pair of operand
 * types, in the way Java widens primitives, with BigInteger and BigDecimal ranked above them. Each
 * operand is first unwrapped if it is a Numeric, then sorted into three flags. The result type
 * follows from ORing each flag across both operands. Anything that is not a Number, including
 * null, is rejected with an IllegalArgumentException naming both classes.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.util.Numeric;

import java.math.BigDecimal;
import java.math.BigInteger;

public class MinusOperator extends MappingOperator
{
	public MinusOperator()
	{
		super(29);
	}

	@Override
	protected Object operate(Object op1, Object op2) throws IGateException
	{
		// Numeric values are replaced by their toNumber() result so the instanceof checks below
		// can classify them as Number.
		if (op1 instanceof Numeric) op1 = ((Numeric)op1).toNumber();
		if (op2 instanceof Numeric) op2 = ((Numeric)op2).toNumber();

		// bigNum marks BigInteger or BigDecimal and decNum marks a fractional type. doubleNum
		// marks a 64-bit wrapper, so Long sets it even though Long is integral.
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

		// Worked examples: BigInteger 10 minus Double 0.5 gives BigDecimal 9.5. Long 5 minus Float
		// 1.5f gives Double 3.5. Integer 7 minus Short 2 gives Integer 5.
		if (bigNum1 || bigNum2) {
			if (decNum1 || decNum2) {
				// BigDecimal.valueOf(double) goes through the double's decimal string, so Double
				// 0.1 becomes exactly 0.1 rather than its full binary expansion.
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
				return v1.subtract(v2);
			} else {
				BigInteger v1 = bigNum1 ?
									(BigInteger)op1 :
									BigInteger.valueOf(((Number)op1).longValue());
				BigInteger v2 = bigNum2 ?
									(BigInteger)op2 :
									BigInteger.valueOf(((Number)op2).longValue());
				return v1.subtract(v2);
			}
		} else {
			if (doubleNum1 || doubleNum2) {
				if (decNum1 || decNum2) {
					return new Double(((Number)op1).doubleValue() - ((Number)op2).doubleValue());
				} else {
					// Long and int subtraction wrap silently on overflow, as plain Java arithmetic
					// does.
					return new Long(((Number)op1).longValue() - ((Number)op2).longValue());
				}
			} else {
				if (decNum1 || decNum2) {
					// Float is reached only when neither operand is big or 64-bit, for example
					// Float minus Integer.
					return new Float(((Number)op1).floatValue() - ((Number)op2).floatValue());
				} else {
					return new Integer(((Number)op1).intValue() - ((Number)op2).intValue());
				}
			}
		}
	}
}
// end of MinusOperator.java
