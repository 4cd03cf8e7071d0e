/*
 * Evaluates the interface service's optional condition expression against the incoming request and
 * returns 0 when the expression is true or absent, and 1 when it is false. The evaluator gets the
 * request as both its input and its output record.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.context.Context;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.expression.ExpressionManager;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.rule.activity.AbstractActivity;

import java.util.Collection;

public class VerifyCondition extends AbstractActivity {
    /**
     * Looked up once per instance from the application context; each execute call builds a fresh
     * evaluator from it.
     */
    protected ExpressionManager expressionManager = (ExpressionManager) Context.getApplicationContext()
            .getBean(ExpressionManager.class);

    public VerifyCondition(Activity activity) {
        super(activity);
    }

    /** @inheritDoc */
    public boolean isSingleton() {
        return true;
    }

    /**
     * @inheritDoc
     * 
     * @params args[0] : 인터페이스 오브젝트
     * @params args[1] : 입력 request Record
     */
    public int execute(Object... args) throws IGateException {
        InterfaceService interfaceService = (InterfaceService) args[0];
        RecordImpl request = (RecordImpl) args[1];

        String conditionExpression = interfaceService.getConditionExpression();

        if (null != conditionExpression) {
            // Index 0 is the input-message path prefix and index 1 the output-message prefix,
            // matching the two records passed to the evaluator.
            String[] sourcePrefix = new String[2];
            Collection<Individual> individuals = request.getIndividuals();
            // Only the first individual's path is used; a request with no individuals evaluates
            // with an empty input prefix.
            if (!individuals.isEmpty()) {
                Individual individual = individuals.iterator().next();
                sourcePrefix[0] = individual.individualPath; // Input message
            } else {
                sourcePrefix[0] = ""; // Input message
            }
            sourcePrefix[1] = ""; // Output message does not exist
            // The request fills both record slots because no output message exists at this step.
            Object result = expressionManager.createEvaluator(null, null, new Record[] {request, request},
                    sourcePrefix).getValue(conditionExpression);
            // The expression must yield a non-null Boolean; any other result fails on this cast or
            // on unboxing.
            boolean verified = (Boolean) result;
            return verified ? 0 : 1;
        } else {
            return 0;
        }
    }
}
