/*
 * Adds the operator and function module names to an instance's private modules set through
 * reflection and gives that instance to an initialized MappingOperatorManager and to an
 * ExpressionManager. The ExpressionManager gets an activity manager that answers every activity id
 * with a SubString. One evaluator then computes a string expression, a boolean expression and a
 * malformed one.
 */
package com.quaredex.igate.mapping.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.function.SubString;
import com.quaredex.igate.mapping.operator.MappingOperatorManager;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.ActivityManager;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Mapping expressions parsed and evaluated with the operators and a mapping function.
 */
class ExpressionManagerTest {

	@Test
	@SuppressWarnings("unchecked")
	void evaluatesNestedOperatorsAndAFunction() throws Exception {
		IGateInstance instance = new IGateInstance();
		java.lang.reflect.Field f = IGateInstance.class.getDeclaredField("modules");
		f.setAccessible(true);
		((Set<String>) f.get(instance)).addAll(Set.of("com.quaredex.igate.mapping.Operator", "com.quaredex.igate.mapping.Function"));
		MappingOperatorManager operators = new MappingOperatorManager();
		f = MappingOperatorManager.class.getDeclaredField("iGateInstance");
		f.setAccessible(true);
		f.set(operators, instance);
		operators.initialize();

		ExpressionManager manager = new ExpressionManager();
		manager.iGateInstance = instance;
		// Any function name resolves to SubString, with the requested id set on its metadata.
		manager.activityManager = new ActivityManager() {
			@Override
			public com.quaredex.igate.rule.activity.Activity getActivity(String activityId) {
				Activity meta = new Activity();
				meta.setActivityId(activityId);
				return new SubString(meta);
			}
		};
		manager.initialize();
		Evaluator evaluator = manager.createEvaluator(null, null, null, null);

		// "iGate-" + 'gw' gives "iGate-gw", and 1 + 2 * (3 - 1) - 2 gives 1 + 4 - 2 = 3. The
		// substring from index 3 with a null end is "te-gw".
		assertEquals("te-gw", evaluator.getValue("SubString(\"iGate-\" + 'gw', 1 + 2 * (3 - 1) - 2, null)"));
		// chains group from the left: (10 - 4) - 3
		assertEquals(Boolean.TRUE, evaluator.getValue("10 - 4 - 3 == 3 && !(7 % 4 > 3) || false"));
		assertThrows(IGateException.class, () -> evaluator.getValue("1 + * 2"));
	}
}
