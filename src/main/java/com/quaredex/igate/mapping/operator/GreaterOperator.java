/*
 * Yields true only when the comparison puts op1 strictly above op2.
 */
package com.quaredex.igate.mapping.operator;

public class GreaterOperator extends CompareOperator  {
    public GreaterOperator() {
        super(20);
    }

    protected boolean convResult(int result) {
        return 0 < result;
    }
}
