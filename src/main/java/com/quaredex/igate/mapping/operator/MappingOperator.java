/*
 * Base for two-operand operators registered by opcode. Each instance is an expression function
 * whose activity metadata is built from the opcode, and doExecute hands the first two arguments to
 * operate.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.util.expression.ParserConstants;

/**
 * 映射操作父类
 */
public abstract class MappingOperator extends AbstractExpressionFunction {
    /**
     * Key under which MappingOperatorManager registers this operator.
     */
    public final int opCode;

    /**
     * Static because it runs inside the super(...) call, before any instance field exists. The
     * activity id is the parser's token image at the opcode.
     */
    private static Activity makeActivity(int opCode) {
        Activity activity = new Activity();
        activity.setActivityId(ParserConstants.tokenImage[opCode]);
        activity.setActivityLogLevel("N/A");
        return activity;
    }

    protected MappingOperator(int opCode) {
        super(makeActivity(opCode));
        this.opCode = opCode;
    }

    public boolean isSingleton() {
        return true;
    }

    public int getArgumentCount() {
        return 2;
    }

    /**
     * 执行操作
     */
    public Object doExecute(Object... args) throws IGateException {
        return this.operate(args[0], args[1]);
    }

    /**
     * 实现子类运行规则
     */
    protected abstract Object operate(Object op1, Object op2) throws IGateException;
}
