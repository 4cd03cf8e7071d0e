/*
 * Base for activities that are called as expression functions. They return a value from doExecute
 * through getValue rather than through the activity's int-returning execute.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * 表达式操作函数
 */
public abstract class AbstractExpressionFunction extends AbstractActivity {

    /**
     * 构造器
     *
     * @param meta 节点元数据
     */
    public AbstractExpressionFunction(Activity meta) {
        super(meta);
    }

    /**
     * @return 参数个数
     */
    public int getArgumentCount() {
        // A negative count tells Evaluator to accept any number of arguments.
        return -1;
    }

    public final int execute(Object... args) throws Exception {
        // Blocked and final, so subclasses cannot be run as ordinary activities through this entry
        // point.
        throw new UnsupportedOperationException();
    }

    /**
     * 执行并返回结果
     *
     * @param args 参数
     * @return 结果
     */
    public Object getValue(Object... args) {
        try {
            return this.doExecute(args);
        } catch (Throwable t) {
            // Unchecked throwables pass through unchanged, and checked ones are wrapped in
            // RuntimeException.
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new RuntimeException(t.toString(), t);
            }
        }
    }

    /**
     * 子类实现
     *
     * @param args 参数
     * @return 结果
     */
    protected abstract Object doExecute(Object... args) throws IGateException;
}
