/*
 * Yields true only when the comparison puts op1 strictly below op2.
 */
package com.quaredex.igate.mapping.operator;

public class LesserOperator extends CompareOperator {
    public LesserOperator() {
        super(21);
    }

    protected boolean convResult(int result) {
        return 0 > result;
    }
}
