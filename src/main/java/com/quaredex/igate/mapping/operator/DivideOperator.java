/*
 * Divides two numeric operands and picks the result type from the operand types.
 * Integer-or-smaller and Float stay in int or float, and a Long or Double widens to long or
 * double. BigInteger operands give truncating BigInteger division. Any BigDecimal, or a big value
 * mixed with a fractional one, gives a BigDecimal rounded to DECIMAL128. Non-numeric operands are
 * rejected with IllegalArgumentException.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.util.Numeric;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * 两个操作 相除 例如：@var1/@var1
 */
public class DivideOperator extends MappingOperator {

    public DivideOperator() {
        super(31);
    }

    /**
     * 相除 例如：@var1/@var1
     */
    protected Object operate(Object op1, Object op2) throws IGateException {
        // Numeric wrappers are unwrapped so that they classify as ordinary numbers.
        if (op1 instanceof Numeric) {
            op1 = ((Numeric) op1).toNumber();
        }

        if (op2 instanceof Numeric) {
            op2 = ((Numeric) op2).toNumber();
        }

        boolean big1;
        boolean middle1;
        boolean real1;
        // Three flags sort each operand: big for BigDecimal or BigInteger, middle for Long or
        // Double, and real for BigDecimal, Float or Double. Integer, Short, Byte and other Numbers
        // set none.
        if (op1 instanceof BigDecimal) {
            big1 = true;
            middle1 = false;
            real1 = true;
        } else if (op1 instanceof BigInteger) {
            big1 = true;
            middle1 = false;
            real1 = false;
        } else if (op1 instanceof Double) {
            big1 = false;
            middle1 = true;
            real1 = true;
        } else if (op1 instanceof Float) {
            big1 = false;
            middle1 = false;
            real1 = true;
        } else if (op1 instanceof Long) {
            big1 = false;
            middle1 = true;
            real1 = false;
        } else {
            if (!(op1 instanceof Number)) {
                // null also lands here, since it is not a Number; the message names both operand
                // classes.
                throw new IllegalArgumentException("Argument's class is " + (null != op1 ? op1.getClass().getName() : "null") + " and " + (null != op2 ? op2.getClass().getName() : "null"));
            }

            big1 = false;
            middle1 = false;
            real1 = false;
        }

        boolean big2;
        boolean middle2;
        boolean real2;
        if (op2 instanceof BigDecimal) {
            big2 = true;
            middle2 = false;
            real2 = true;
        } else if (op2 instanceof BigInteger) {
            big2 = true;
            middle2 = false;
            real2 = false;
        } else if (op2 instanceof Double) {
            big2 = false;
            middle2 = true;
            real2 = true;
        } else if (op2 instanceof Float) {
            big2 = false;
            middle2 = false;
            real2 = true;
        } else if (op2 instanceof Long) {
            big2 = false;
            middle2 = true;
            real2 = false;
        } else {
            if (!(op2 instanceof Number)) {
                throw new IllegalArgumentException("Argument's class is " + (null != op1 ? op1.getClass().getName() : "null") + " and " + (null != op2 ? op2.getClass().getName() : "null"));
            }

            big2 = false;
            middle2 = false;
            real2 = false;
        }

        if (!big1 && !big2) {
            if (!middle1 && !middle2) {
                // Integer 7 / Integer 2 gives Integer 3, and Integer 7 / Float 2 gives Float 3.5.
                // An integer divisor of zero throws ArithmeticException, while a float one yields
                // infinity or NaN.
                return !real1 && !real2 ? new Integer(((Number) op1).intValue() / ((Number) op2).intValue()) : new Float(((Number) op1).floatValue() / ((Number) op2).floatValue());
            } else {
                // Long 7 / Integer 2 gives Long 3. Float 1 / Long 2 takes the double path and
                // gives Double 0.5.
                return !real1 && !real2 ? new Long(((Number) op1).longValue() / ((Number) op2).longValue()) : new Double(((Number) op1).doubleValue() / ((Number) op2).doubleValue());
            }
        } else if (!real1 && !real2) {
            BigInteger o1 = big1 ? (BigInteger) op1 : BigInteger.valueOf(((Number) op1).longValue());
            BigInteger o2 = big2 ? (BigInteger) op2 : BigInteger.valueOf(((Number) op2).longValue());
            // BigInteger 7 / Integer 2 truncates toward zero to 3, and a zero divisor throws
            // ArithmeticException.
            return o1.divide(o2);
        } else {
            // BigDecimal 7 / Integer 2 gives 3.5, and a zero divisor throws ArithmeticException.
            BigDecimal o1 = big1 ? (real1 ? (BigDecimal) op1 : new BigDecimal((BigInteger) op1)) : (real1 ? BigDecimal.valueOf(((Number) op1).doubleValue()) : BigDecimal.valueOf(((Number) op1).longValue()));
            BigDecimal o2 = big2 ? (real2 ? (BigDecimal) op2 : new BigDecimal((BigInteger) op2)) : (real2 ? BigDecimal.valueOf(((Number) op2).doubleValue()) : BigDecimal.valueOf(((Number) op2).longValue()));
            // A non-terminating quotient such as 1 / 3 is rounded to 34 digits.
            return o1.divide(o2, MathContext.DECIMAL128);
        }
    }
}
