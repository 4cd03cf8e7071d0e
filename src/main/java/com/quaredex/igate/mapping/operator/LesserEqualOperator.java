/*
 * Yields true when the comparison puts op1 below or equal to op2.
 */
package com.quaredex.igate.mapping.operator;

public class LesserEqualOperator extends CompareOperator {
    public LesserEqualOperator() {
        super(23);
    }

    protected boolean convResult(int result) {
        return 0 >= result;
    }
}
