/*
 * Turns a CompareOperator result into true when op1 is not below op2, so equal values pass.
 */
package com.quaredex.igate.mapping.operator;

/**
 * 两个操作转换boolean
 * 大于等于比较操作
 * 例如：@var1>=@var1
 */
public class GreaterEqualOperator extends CompareOperator {
    public GreaterEqualOperator() {
        super(24);
    }

    protected boolean convResult(int result) {
        return 0 <= result;
    }
}
