/*
 * Holds the static registry of binary operators and the two feature flags that Evaluator checks
 * before running operators or functions. The bean's initialize fills the flags from IGateInstance
 * and fills the registry by instantiating each listed operator class reflectively. Until it runs,
 * the flags read false and get finds nothing.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.util.expression.ParserConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class MappingOperatorManager {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * 映射操作集合
     */
    protected static Map<Integer, MappingOperator> operators = new HashMap<>();

    /**
     * Set only by initialize, and read by Evaluator on every operator node.
     */
    private static boolean operatorActivated;

    private static boolean functionActivated;

    @Autowired
    protected IGateInstance iGateInstance;

    /**
     * 操作执行权限
     */
    public static boolean isOperatorActivated() {
        return operatorActivated;
    }

    /**
     * 函数执行权限
     */
    public static boolean isFunctionActivated() {
        return functionActivated;
    }

    /**
     * 按操作码获取运算符
     *
     * @param opCode 操作码
     */
    public static AbstractExpressionFunction get(int opCode) {
        // An opcode with no registered operator ends in NoSuchElementException naming its token
        // image, for instance after its class failed to load.
        MappingOperator op = operators.get(opCode);
        if (null == op) {
            throw new NoSuchElementException("NoSuchOperator:" + ParserConstants.tokenImage[opCode]);
        } else {
            return op;
        }
    }

    /**
     * 初始化调用
     */
    @PostConstruct
    public void initialize() {
        operatorActivated = this.iGateInstance.isActivated("com.quaredex.igate.mapping.Operator");
        functionActivated = this.iGateInstance.isActivated("com.quaredex.igate.mapping.Function");
        // The 13 class names are resolved in MappingOperator's own package, and each class needs
        // an accessible no-argument constructor.
        String[] opNames = new String[]{"AndOperator", "OrOperator", "EqualOperator", "NotEqualOperator", "LesserOperator", "LesserEqualOperator", "GreaterOperator", "GreaterEqualOperator", "PlusOperator", "MinusOperator", "MultiplyOperator", "DivideOperator", "RemainderOperator"};
        for (String opName : opNames) {
            try {
                MappingOperator op = (MappingOperator) ClassUtils.forName(MappingOperator.class.getPackage().getName() + "." + opName, null).newInstance();
                // Registered under its own opCode, so two classes with the same code leave only
                // the later one.
                operators.put(op.opCode, op);
            } catch (Throwable th) {
                // A class that fails to load or instantiate is logged and passed to
                // ExceptionManager.handleException.
                if (this.logger.isWarnEnabled()) {
                    this.logger.warn(th.getMessage(), th);
                }

                ExceptionManager.handleException(th);
            }
        }
    }
}
