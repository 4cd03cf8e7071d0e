/*
 * Equality through Objects.equals: two nulls are equal, and Integer 1 and Long 1 are unequal.
 * Numeric values are not unwrapped.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;

import java.util.Objects;

/**
 * 两个操作转换boolean 相等操作 例如：@string == 'BBBB'
 */
public class EqualOperator extends MappingOperator {
    public EqualOperator() {
        super(22);
    }

    protected Object operate(Object op1, Object op2) throws IGateException {
        return new Boolean(Objects.equals(op1, op2));
    }
}
