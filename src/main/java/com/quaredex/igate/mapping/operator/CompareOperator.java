/*
 * Base for ordering operators: operate reduces two operands to a sign-like int, and subclasses
 * turn it into a Boolean through convResult. Numbers are compared in the narrowest shared form
 * (long, double, BigInteger or BigDecimal), so mixed types such as Integer and Long compare by
 * value. Other operands use op1's own compareTo.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.util.Numeric;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 两个操作转换boolean 大小比较
 */
public abstract class CompareOperator extends MappingOperator {

    protected CompareOperator(int opCode) {
        super(opCode);
    }

    /**
     * 把比较结果转换boolean
     */
    protected abstract boolean convResult(int result);

    /**
     * 比较
     */
    protected Object operate(Object op1, Object op2) throws IGateException {
        // Numeric wrappers are unwrapped first so that they take the numeric path below.
        if (op1 instanceof Numeric) {
            op1 = ((Numeric) op1).toNumber();
        }

        if (op2 instanceof Numeric) {
            op2 = ((Numeric) op2).toNumber();
        }

        int ret;
        if (op1 instanceof Number && op2 instanceof Number) {
            boolean big1;
            boolean real1;
            // big marks BigDecimal and BigInteger, and real marks BigDecimal, Float and Double.
            // Any other Number counts as a plain integral value read through longValue.
            if (op1 instanceof BigDecimal) {
                big1 = true;
                real1 = true;
            } else if (op1 instanceof BigInteger) {
                big1 = true;
                real1 = false;
            } else if (!(op1 instanceof Float) && !(op1 instanceof Double)) {
                big1 = false;
                real1 = false;
            } else {
                big1 = false;
                real1 = true;
            }

            boolean big2;
            boolean real2;
            if (op2 instanceof BigDecimal) {
                big2 = true;
                real2 = true;
            } else if (op2 instanceof BigInteger) {
                big2 = true;
                real2 = false;
            } else if (!(op2 instanceof Float) && !(op2 instanceof Double)) {
                big2 = false;
                real2 = false;
            } else {
                big2 = false;
                real2 = true;
            }

            if (!big1 && !big2) {
                if (!real1 && !real2) {
                    long l1 = ((Number) op1).longValue();
                    long l2 = ((Number) op2).longValue();
                    // Integer 3 against Long 5 gives -1 here.
                    ret = l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
                } else {
                    double d1 = ((Number) op1).doubleValue();
                    double d2 = ((Number) op2).doubleValue();
                    // NaN fails both < and ==, so it compares as 1 against anything, itself
                    // included.
                    ret = d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
                }
            } else if (!real1 && !real2) {
                // Only integral operands reach this branch, so widening a plain one through
                // longValue loses no fraction.
                BigInteger o1 = big1 ? (BigInteger) op1 : BigInteger.valueOf(((Number) op1).longValue());
                BigInteger o2 = big2 ? (BigInteger) op2 : BigInteger.valueOf(((Number) op2).longValue());
                ret = o1.compareTo(o2);
            } else {
                // A Double goes through BigDecimal.valueOf, which uses its shortest decimal
                // string, so Double 0.1 compares equal to BigDecimal 0.1 here.
                BigDecimal o1 = big1 ? (real1 ? (BigDecimal) op1 : new BigDecimal((BigInteger) op1)) : (real1 ? BigDecimal.valueOf(((Number) op1).doubleValue()) : BigDecimal.valueOf(((Number) op1).longValue()));
                BigDecimal o2 = big2 ? (real2 ? (BigDecimal) op2 : new BigDecimal((BigInteger) op2)) : (real2 ? BigDecimal.valueOf(((Number) op2).doubleValue()) : BigDecimal.valueOf(((Number) op2).longValue()));
                ret = o1.compareTo(o2);
            }
        } else {
            // Non-numeric or mixed operands rely on op1's compareTo, and a null op1 throws
            // NullPointerException.
            ret = ((Comparable) op1).compareTo(op2);
        }

        return new Boolean(this.convResult(ret));
    }
}
