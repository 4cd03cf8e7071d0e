/*
 * Logical and of two operands that are already evaluated, so nothing short-circuits. A null or
 * non-Boolean operand makes the cast throw.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;

/**
 * 两个操作转换boolean and操作
 */
public class AndOperator extends MappingOperator {

    public AndOperator() {
        super(26);
    }

    protected Object operate(Object op1, Object op2) throws IGateException {
        return new Boolean(((Boolean) op1).booleanValue() && ((Boolean) op2).booleanValue());
    }
}
