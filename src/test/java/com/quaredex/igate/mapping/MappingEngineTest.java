/*
 * Tests MappingEngine by building one MappingEngineBean in the @BeforeAll setup, then running
 * one-rule mappings through it. The operator and expression managers are wired by reflection and
 * initialized. The mapping and rule lookups are HashMap-backed, so each test can register the rule
 * it wants. map() registers that rule under id M1 and maps the sample record into a fresh SVC
 * record, whose fields the tests then check.
 */
package com.quaredex.igate.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.expression.ExpressionManager;
import com.quaredex.igate.mapping.function.SubString;
import com.quaredex.igate.mapping.operator.MappingOperatorManager;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.Layout;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.MappingDetailPK;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.MappingRuleDetail;
import com.quaredex.igate.repository.meta.MappingRuleSource;
import com.quaredex.igate.rule.activity.ActivityManager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A mapping rule maps the ORDER request record to the service record SVC through MappingEngine,
 * with expressions, a condition and a mapping function.
 */
class MappingEngineTest {
	/**
	 * Shared by every test, and map() replaces the M1 entries on each call, so tests must not run
	 * concurrently against it.
	 */
	static final MappingEngineBean engine = new MappingEngineBean();

	/**
	 * getDeclaredField only searches the given class, so type must be the class that declares the
	 * field, not a subclass.
	 */
	static void set(Object target, Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void engine() throws Exception {
		Layout.order();
		// LINES is an array field ('V') whose entries use the LINE record, so paths such as
		// \LINES[1]\CODE reach LINE's CODE.
		Field lines = Layout.field("LINES", 'R', 0, 0);
		lines.setArrayType('V');
		lines.setSubRecordId("LINE");
		Layout.record("LINE", Layout.field("CODE", 'T', 4, 0));
		Layout.record("SVC", Layout.field("NAME", 'T', 10, 0), Layout.field("TOTAL", 'N', 9, 2), Layout.field("BIG", 'b', 0, 0),
				Layout.field("FIRST", 'T', 1, 0), lines);

		IGateInstance instance = new IGateInstance();
		// The module names must be in place before operators.initialize() and
		// expressions.initialize() run below.
		java.lang.reflect.Field f = IGateInstance.class.getDeclaredField("modules");
		f.setAccessible(true);
		((Set<String>) f.get(instance)).addAll(Set.of("com.quaredex.igate.mapping.Operator", "com.quaredex.igate.mapping.Function"));
		MappingOperatorManager operators = new MappingOperatorManager();
		set(operators, MappingOperatorManager.class, "iGateInstance", instance);
		operators.initialize();
		ExpressionManager expressions = new ExpressionManager();
		set(expressions, ExpressionManager.class, "iGateInstance", instance);
		set(expressions, ExpressionManager.class, "activityManager", new ActivityManager() {
			@Override
			public com.quaredex.igate.rule.activity.Activity getActivity(String activityId) {
				Activity meta = new Activity();
				meta.setActivityId(activityId);
				return new SubString(meta);
			}
		});
		expressions.initialize();
		engine.expressionManager = expressions;
		// Map-backed lookups let map() register a mapping and rule without a repository.
		engine.mappingManager = new Layout.MapMeta<>(new HashMap<>());
		engine.mappingRuleManager = new Layout.MapMeta<>(new HashMap<>());
		engine.initialize();
	}

	/** A rule detail: simple ('Y') or expression ('N'), with the array parameter or null. */
	static MappingRuleDetail detail(String target, String expression, char simple, String array) {
		MappingRuleDetail detail = new MappingRuleDetail();
		detail.setTargetFieldPath(target);
		detail.setMappingExpression(expression);
		detail.setSimpleMappingYn(simple);
		detail.setArraySizeParameter(array);
		return detail;
	}

	/** Runs the mapping M1 of one rule from the sample ORDER to a new SVC record. */
	static Record map(MappingRuleDetail... details) throws Exception {
		MappingRule rule = new MappingRule();
		// The MappingDetail below reuses this key, which is how mapping M1 finds the rule in
		// mappingRuleManager.
		rule.setPk(new MappingDetailPK("M1", 1));
		rule.setRecordId("SVC");
		MappingRuleSource source = new MappingRuleSource();
		source.setRecordId("ORDER");
		rule.setMappingRuleSources(List.of(source));
		rule.setMappingRuleDetails(List.of(details));
		MappingDetail mappingDetail = new MappingDetail();
		mappingDetail.setPk(rule.getPk());
		Mapping mapping = new Mapping();
		mapping.setMappingId("M1");
		mapping.setMappingDetails(List.of(mappingDetail));
		((Layout.MapMeta<String, Mapping>) engine.mappingManager).map.put("M1", mapping);
		((Layout.MapMeta<MappingDetailPK, MappingRule>) engine.mappingRuleManager).map.put(rule.getPk(), rule);
		Record target = new RecordImpl(Layout.records.get("SVC"));
		// The sources array holds the sample as its only element, which expressions reach as $0.
		MappingEngine.mapping("M1", LogFactory.getLog(MappingEngineTest.class), target, null, new Record[] { Layout.sample() }, null);
		return target;
	}

	@Test
	void expressions() throws Exception {
		// TOTAL is 1.50 + (-20.25 * 2) = -39, so * binds tighter than +. The LINES detail repeats
		// once per ITEMS entry, giving 2 lines.
		Record target = map(detail("\\NAME", "$0\\CUST", 'Y', null), detail("\\TOTAL", "$0\\ITEMS[0]\\AMT + $0\\ITEMS[1]\\AMT * 2", 'N', null),
				detail("\\LINES[i1]\\CODE", "$0\\ITEMS[i1]\\CODE", 'Y', "$0\\ITEMS[]"));
		assertEquals("C7", target.getFieldValue("NAME"));
		// compareTo ignores scale, so -39 and -39.00 both pass.
		assertEquals(0, new BigDecimal("-39").compareTo(new BigDecimal(target.getFieldValue("TOTAL").toString())));
		assertEquals(2, ((Array) target.getField("LINES")).getSize());
		assertEquals("B2", target.getFieldValue("LINES[1]\\CODE"));
		// 1 / 1.50 is carried to 34 significant digits, with the last digit rounded up.
		assertEquals("0.6666666666666666666666666666666667", map(detail("\\TOTAL", "1 / $0\\ITEMS[0]\\AMT", 'N', null)).getFieldValue("TOTAL").toString());
		// An expression ending in an operator fails with code EGRT0050.
		assertEquals("EGRT0050", assertThrows(IGateException.class, () -> map(detail("\\TOTAL", "$0\\CNT +", 'N', null))).code);
	}

	@Test
	void condition() throws Exception {
		// CNT is 2 and ITEMS[1] AMT is -20.25, so both sides of && hold.
		assertEquals(Boolean.TRUE, map(detail("\\BIG", "$0\\CNT > 1 && $0\\ITEMS[1]\\AMT < 0", 'N', null)).getFieldValue("BIG"));
		// CUST equals C7 and CNT 2 is below 3, so both sides of || are false.
		assertEquals(Boolean.FALSE, map(detail("\\BIG", "$0\\CUST != 'C7' || $0\\CNT >= 3", 'N', null)).getFieldValue("BIG"));
	}

	@Test
	void function() throws Exception {
		// ITEMS[1] CODE is B2, and SubString from 0 to 1 gives B.
		assertEquals("B", map(detail("\\FIRST", "SubString($0\\ITEMS[1]\\CODE, 0, 1)", 'N', null)).getFieldValue("FIRST"));
	}
}
