/*
 * Evaluates a parsed expression tree by walking it post-order. Each node's children are visited
 * first and leave their values on a shared stack; the node then pops what it needs and pushes its
 * own result. getValue asks the ExpressionManager for the tree of an expression string, walks the
 * root's children with a fresh stack, and returns whatever ends up on top. Operators come from the
 * static MappingOperatorManager registry and named functions from the ActivityManager. Variables
 * come from the target record, the indexed source records, the transaction context or the runtime
 * operation engine, chosen by the variable's first character.
 */
package com.quaredex.igate.mapping.expression;

import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.exception.NotActivatedException;
import com.quaredex.igate.mapping.operator.AbstractExpressionFunction;
import com.quaredex.igate.mapping.operator.MappingOperatorManager;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.rule.activity.ActivityManager;
import com.quaredex.igate.rule.operation.OperationEngine;
import com.quaredex.igate.util.expression.ParserConstants;
import com.quaredex.igate.util.expression.ParserTreeConstants;
import com.quaredex.igate.util.expression.ParserVisitor;
import com.quaredex.igate.util.expression.SimpleNode;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the records and prefixes of one mapping call. The stack lives in the data argument, so a
 * walk only reads these fields.
 */
public class Evaluator implements ParserVisitor, ParserTreeConstants, ParserConstants {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * 表达式管理器
     */
    protected final ExpressionManager expressionManager;

    /**
     * 节点管理器
     */
    protected final ActivityManager activityManager;

    /**
     * 上下文管理器
     */
    protected final TransactionContextBean transactionContextBean;

    /**
     * 目标
     */
    protected final Record target;

    /**
     * 目标前缀
     */
    protected final String targetPrefix;

    /**
     * 源
     */
    protected final Record[] source;

    /**
     * 源前缀
     */
    protected final String[] sourcePrefix;

    /**
     * 构造器
     *
     * @param expressionManager  表达式管理器
     * @param activityManager      节点管理器
     * @param transactionContextBean 上下文管理器
     * @param target             目标
     * @param targetPrefix       目标前缀
     * @param source             源
     * @param sourcePrefix       源前缀
     */
    public Evaluator(ExpressionManager expressionManager, ActivityManager activityManager, TransactionContextBean transactionContextBean, Record target, String targetPrefix, Record[] source, String[] sourcePrefix) {
        this.expressionManager = expressionManager;
        this.activityManager = activityManager;
        this.transactionContextBean = transactionContextBean;
        this.target = target;
        this.targetPrefix = targetPrefix;
        this.source = source;
        this.sourcePrefix = sourcePrefix;
    }

    @Override
    public Object visit(SimpleNode node, Object data) {
        // The data argument is the value stack passed down the whole walk, and the same object is
        // returned so the caller of childrenAccept keeps using it.
        Deque<Object> values = (Deque) data;
        // Children are evaluated before this node's own case runs, so their results are already on
        // the stack in left-to-right order, with the last child on top.
        node.childrenAccept(this, data);
        Object[] args;
        String path;

        switch (node.id) {
            // 二元运算符
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // A null value means the node carries no operator, and the single child value
                // stays on the stack as this node's result.
                if (null != node.value) {
                    if (!MappingOperatorManager.isOperatorActivated()) {
                        throw new NotActivatedException("MappingOperator");
                    }

                    // Each code in the list pops two values and pushes one, so n codes reduce n+1
                    // stacked values to one. The first code applied combines the two topmost
                    // values.
                    for (Integer i : (List<Integer>) node.value) {
                        int opCode = i;
                        args = new Object[2];

                        // Filling from the end keeps operand order: with x pushed before y, y is
                        // popped into args[1] and x into args[0], giving x op y.
                        for (int ix = args.length - 1; 0 <= ix; ix--) {
                            args[ix] = values.pop();
                        }

                        // get throws NoSuchElementException when no operator is registered under
                        // the code.
                        values.push(MappingOperatorManager.get(opCode).getValue(args));
                    }
                }

                break;
            // 取反
            case 7:
                // Without a value the child result passes through unnegated. With one, the popped
                // value must be a Boolean or the cast fails.
                if (null != node.value) {
                    values.push(new Boolean(!((Boolean) values.pop()).booleanValue()));
                }

                break;
            // 常量值
            case 9:
                values.push(node.value);
                break;
            // 函数调用
            case 11:
                if (!MappingOperatorManager.isFunctionActivated()) {
                    throw new NotActivatedException("MappingFunction");
                }

                AbstractExpressionFunction fun;

                // Any failure here is logged and reported as an unknown function name, including
                // the activity not being an AbstractExpressionFunction.
                try {
                    fun = (AbstractExpressionFunction) activityManager.getActivity((String) node.value);
                } catch (Throwable th) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(th.getMessage(), th);
                    }

                    throw new NoSuchElementException("NoSuchFunction:" + (String) node.value);
                }

                int argc = fun.getArgumentCount();
                // The argument-list child has already pushed an Object[] as a single stack entry.
                args = (Object[]) values.pop();
                // A negative count, the default in AbstractExpressionFunction, disables the check;
                // MappingOperator reports 2.
                if (0 <= argc && args.length != argc) {
                    throw new RuntimeException(new IllegalArgumentException((String) node.value + "'s argument count is " + argc + ". But it is " + args.length + "."));
                } else {
                    values.push(fun.getValue(args));
                    break;
                }
            // 函数参数列表
            case 13:
                // Popping from the last slot down restores the arguments to source order: f(a, b)
                // leaves b on top, so b goes to args[1].
                args = new Object[node.jjtGetNumChildren()];

                for (int ix = args.length - 1; 0 <= ix; ix--) {
                    args[ix] = values.pop();
                }

                values.push(args);
                break;
            // 变量
            case 14:
                path = (String) node.value;
                // The first character picks where the value comes from; an empty name makes charAt
                // throw StringIndexOutOfBoundsException.
                switch (path.charAt(0)) {
                    case '#':
                        if (null != this.target) {
                            // The prefix is joined to the name after '#', so '#amount' with prefix
                            // 'body.' reads field 'body.amount'.
                            values.push(this.getFieldValue(this.target, this.targetPrefix + path.substring(1)));
                            break;
                        }

                        throw new NoSuchElementException("NoSuchVariable:" + path);
                    case '$':
                        // The index sits between '$' and the first character with code 92. For
                        // '$1' followed by that character and 'name', the index is 1, and the
                        // remaining path keeps the separator when it is joined to sourcePrefix[1].
                        int begin = path.indexOf(92);
                        if (0 > begin) {
                            throw new NoSuchElementException("NoSuchVariable:" + path);
                        }

                        // A non-numeric index throws NumberFormatException rather than
                        // NoSuchElementException.
                        int index = Integer.parseInt(path.substring(1, begin));
                        path = path.substring(begin);
                        // The range is checked against source only. sourcePrefix is read at the
                        // same index, so it must be at least as long as source.
                        if (null == this.source || 0 > index || this.source.length <= index) {
                            throw new NoSuchElementException("NoSuchVariable:" + (String) node.value);
                        }

                        values.push(this.getFieldValue(this.source[index], this.sourcePrefix[index] + path));
                        break;
                    case '@':
                        // Reads a transaction-context value by the name that follows '@'.
                        values.push(TransactionContext.getValue(path.substring(1), null));
                        break;
                    default:
                        // Any other name is a runtime variable of the operation engine stored in
                        // the transaction context under '-RunTime-Operation'. The existence check
                        // turns unknown names into NoSuchElementException before the lookup.
                        OperationEngine operationEngine = (OperationEngine) this.transactionContextBean.getContext("-RunTime-Operation");
                        if (!operationEngine.hasVariable(path)) {
                            throw new NoSuchElementException("NoSuchVariable:" + path);
                        }

                        try {
                            values.push(operationEngine.getVariableValue(path));
                        } catch (Throwable th) {
                            // Unchecked throwables propagate as they are; only checked ones are
                            // wrapped, so visit needs no throws clause.
                            if (th instanceof RuntimeException) {
                                throw (RuntimeException) th;
                            }

                            if (th instanceof Error) {
                                throw (Error) th;
                            }

                            throw new RuntimeException(th.toString(), th);
                        }
                }
                break;
            default:
                break;
        }

        return data;
    }

    /**
     * Returns null for a null record instead of failing. Field-access failures are rethrown
     * unchecked, and only checked ones are wrapped.
     */
    protected Object getFieldValue(Record record, String path) {
        try {
            return null != record ? record.getFieldValue(path) : null;
        } catch (Throwable th) {
            if (th instanceof RuntimeException) {
                throw (RuntimeException) th;
            } else if (th instanceof Error) {
                throw (Error) th;
            } else {
                throw new RuntimeException(th.toString(), th);
            }
        }
    }

    public Object getValue(String expression) throws IGateException {
        Deque<Object> data = new LinkedList<>();
        // Only the root's children are visited, so the root node's own id is never handled. A
        // fresh stack per call lets one Evaluator evaluate several expressions in turn.
        expressionManager.getSimpleNode(expression).childrenAccept(this, data);
        // An expression that pushes nothing yields null. If more than one value remains, only the
        // top one is returned.
        return data.isEmpty() ? null : data.pop();
    }
}
