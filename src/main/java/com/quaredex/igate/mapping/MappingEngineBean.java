/*
 * Runs mappings that fill a target message record from source records. Each of a mapping's rules
 * runs in order; a rule resolves path prefixes for the target and for each source, builds one
 * expression evaluator, and applies its detail lines. A detail either copies one value through a
 * simple expression (target field, source field, transaction context, literal or runtime operation
 * variable) or evaluates a full expression. A detail with an array parameter repeats over the
 * elements of a source array, going one level deeper per [] marker. When any rule mapped arrays,
 * nested array fields of the target are taken out of add mode afterwards.
 */
package com.quaredex.igate.mapping;

import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.expression.Evaluator;
import com.quaredex.igate.mapping.expression.ExpressionManager;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.ArrayImpl;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldCollection;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.MappingDetailPK;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.MappingRuleDetail;
import com.quaredex.igate.repository.meta.MappingRuleSource;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.igate.rule.operation.OperationEngine;
import com.quaredex.igate.util.Numeric;
import com.quaredex.igate.util.expression.Parser;
import com.quaredex.imanager.message.MessageLog;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * 매핑 엔진
 * 
 */
@Component
public class MappingEngineBean extends MappingEngine {

	@Autowired
	@Qualifier("record")
	protected Meta<String, Record> recordManager;

	/**
	 * Metadata lookups: mappings by id, and mapping rules by each mapping detail's key.
	 */
	@Autowired
	@Qualifier("mapping")
	protected Meta<String, Mapping> mappingManager;

	@Autowired
	@Qualifier("mappingRule")
	protected Meta<MappingDetailPK, MappingRule> mappingRuleManager;

	@Autowired
	protected TransactionContextBean transactionContextBean;

	@Autowired
	protected ExpressionManager expressionManager;

	@PostConstruct
	public void initialize() {
		// Publishes this Spring-built instance through the static SINGLETON field once injection
		// is done.
		SINGLETON = this;
	}

	/*
	 * @see com.quaredex.igate.mapping.MappingEngine#doGetMapping(java.lang.String)
	 */
	@Override
	protected Mapping doGetMapping(final String mappingId) throws IGateException {
		return mappingManager.get(mappingId);
	}

	/*
	 * @see com.quaredex.igate.mapping.MappingEngine#doGetMappingRule(com.quaredex.igate.repository.meta.MappingDetailPK)
	 */
	@Override
	protected MappingRule doGetMappingRule(final MappingDetailPK mappingRuleKey) throws IGateException {
		return mappingRuleManager.get(mappingRuleKey);
	}

	/*
	 * @see com.quaredex.igate.mapping.MappingEngine#doMapping(java.lang.String, org.apache.commons.logging.Log, com.quaredex.igate.message.Record, java.lang.String, com.quaredex.igate.message.Record[],
	 * java.lang.String[])
	 */
	@Override
	protected void doMapping(final String mappingId, final Log log, final com.quaredex.igate.message.Record target, final String targetPrefix, final com.quaredex.igate.message.Record[] source,
			final String[] sourcePrefix) throws IGateException {
		// get mapping
		Mapping mapping = mappingManager.get(mappingId);
		// Set once any rule reports an array mapping; fixArraySize then runs a single time over
		// the whole target rather than once per rule.
		boolean isArray = false;
		// execute mapping
		for (MappingDetail mappingDetail : mapping.getMappingDetails()) {
			// Every rule receives the caller's prefixes unchanged; a null prefix is resolved
			// inside the rule.
			if (doMapping(mappingRuleManager.get(mappingDetail.getPk()), log, target, targetPrefix, source, sourcePrefix)) {
				if (!isArray) {
					isArray = true;
				}
			}
		}
		if (isArray) {
			fixArraySize(target);
		}
	}

	/**
	 * Returns true when at least one detail of the rule was an array mapping. The prefixes are
	 * reassigned only locally, and a caller's sourcePrefix array is cloned before its null slots
	 * are filled.
	 */
	protected boolean doMapping(final MappingRule mappingRule, final Log log, final com.quaredex.igate.message.Record target, String targetPrefix, final com.quaredex.igate.message.Record[] source,
			String[] sourcePrefix) throws IGateException {
		if (log.isDebugEnabled()) {
			MessageLog.debug(log, "DGRT0054", "[DGRT0054] Executing the mapping rule {0}", new Object[] {mappingRule.getPk().toString()});
		}
		// 출력 매핑 처리
		if (null == targetPrefix) {
			// With no prefix given, the path of the target individual for the rule's record id is
			// used, or the empty string when none is found.
			Individual individual = ((RecordImpl) target).getIndividualByRecord(mappingRule.getRecordId());
			targetPrefix = (null != individual) ? individual.individualPath : "";
		}
		// 입력 매핑 처리
		if (null == sourcePrefix) {
			// A fresh array holds nulls, so every slot with a source record gets resolved below.
			sourcePrefix = new String[source.length];
		} else {
			sourcePrefix = sourcePrefix.clone();
		}
		MappingRuleSource mappingRuleSource;
		Individual individual;
		int idx = 0;
		for (MappingRuleSource mappingRuleSource1 : mappingRule.getMappingRuleSources()) {
			// Sources and rule sources are paired by position, so source must have at least as
			// many entries as the rule has sources; a slot that already holds a prefix or has no
			// source record is skipped.
			if (null != sourcePrefix[idx] || null == source[idx]) {
				idx++;
				continue;
			}
			mappingRuleSource = mappingRuleSource1;
			// A rule source without a record id gets an empty prefix, as does one whose record is
			// not found in the source.
			individual = (null == mappingRuleSource.getRecordId()) ? null : ((RecordImpl) source[idx]).getIndividualByRecord(mappingRuleSource.getRecordId());
			sourcePrefix[idx] = (null != individual) ? individual.individualPath : "";
			idx++;
		}
		// 매핑 처리
		boolean isArray = false;
		// One evaluator, built with the resolved prefixes, serves every detail of this rule.
		Evaluator evaluator = expressionManager.createEvaluator(target, targetPrefix, source, sourcePrefix);
		for (MappingRuleDetail mappingRuleDetail : mappingRule.getMappingRuleDetails()) {
			if (doMappingRuleDetail(mappingRuleDetail, log, target, targetPrefix, source, sourcePrefix, evaluator)) {
				if (!isArray) {
					isArray = true;
				}
			}
		}
		return isArray;
	}

	protected boolean doMappingRuleDetail(final MappingRuleDetail mappingRuleDetail, final Log log, final com.quaredex.igate.message.Record target, final String targetPrefix,
			final com.quaredex.igate.message.Record[] source, final String[] sourcePrefix, final Evaluator evaluator) throws IGateException {
		// An array parameter must start with '$' and contain both a backslash and "[]", e.g.
		// $0\items[]; any other value throws EGRT0052. Only array mappings return true.
		if (null != mappingRuleDetail.getArraySizeParameter()) {
			if (('$' == mappingRuleDetail.getArraySizeParameter().charAt(0)) && (0 <= mappingRuleDetail.getArraySizeParameter().indexOf('\\'))
					&& (0 <= mappingRuleDetail.getArraySizeParameter().indexOf("[]"))) {
				// Array Mapping
				doMappingRuleDetailArray(mappingRuleDetail.getArraySizeParameter(), 1, mappingRuleDetail.getTargetFieldPath(), mappingRuleDetail.getMappingExpression(),
						('Y' == mappingRuleDetail.getSimpleMappingYn()), log, target, targetPrefix, source, sourcePrefix, evaluator);
				return true;
			}
			// 유효하지 않은 아규먼트인 경우 오류로 handle한다.
			throw new IGateException("EGRT0052", "[EGRT0052] Invalid array parameter {1} at {0}", new Object[] {mappingRuleDetail.getPk().toString(), mappingRuleDetail.getArraySizeParameter()});
		}
		// doMappingRuleDetail
		doMappingRuleDetail(mappingRuleDetail.getTargetFieldPath(), mappingRuleDetail.getMappingExpression(), ('Y' == mappingRuleDetail.getSimpleMappingYn()), log, target, targetPrefix, source,
				sourcePrefix, evaluator);
		return false;
	}

	/**
	 * Handles one [] level per call, with index counting levels from 1. The digits between '$' and
	 * the first backslash select the source, and the text from that backslash up to the first []
	 * is the array path under that source's prefix; e.g. $0\a[]\b[] at level 1 reads array \a of
	 * source 0. Returns false when that source is missing or the array is empty, otherwise true
	 * after every element is handled.
	 */
	protected boolean doMappingRuleDetailArray(final String arraySizeParameter, final int index, final String targetPath, final String expression, final boolean isSimple, final Log log,
			final com.quaredex.igate.message.Record target, final String targetPrefix, final com.quaredex.igate.message.Record[] source, final String[] sourcePrefix, final Evaluator evaluator)
			throws IGateException {
		Array array;
		int idx;
		// 입력 배열 필드의 크기를 구한다.
		int indexPos = arraySizeParameter.indexOf("[]");
		String arrayField = arraySizeParameter.substring(0, indexPos);
		idx = arrayField.indexOf('\\');
		int sourceIndex = Integer.parseInt(arrayField.substring(1, idx));
		if (null == source[sourceIndex]) {
			// There is no corresponding input array field
			return false;
		}
		arrayField = arrayField.substring(idx);
		// The field found at this path must be an Array or the cast fails.
		array = (Array) source[sourceIndex].getField(sourcePrefix[sourceIndex] + arrayField);
		// idx is reused here to hold the array size.
		if (0 >= (idx = array.getSize())) {
			return false;
		}

		// 배열 필드 인덱스를 재구성한다.
		for (int ix = 0; idx > ix; ++ix) {
			// 배열 인덱스를 생성하여 치환한다.
			String regex = new StringBuffer("[i").append(index).append(']').toString();
			// This level's placeholder [iN] is replaced by the element index in both the target
			// path and the expression; e.g. at level 1, element 2, x[i1]\y becomes x[2]\y.
			String replace = new StringBuffer("[").append(ix).append(']').toString();
			String targetPath1 = targetPath.replace(regex, replace);
			// The first [] in the parameter also gets the index, e.g. $0\a[]\b[] becomes
			// $0\a[2]\b[], so the next level reads array \b inside element 2; recursion ends once
			// no [] remains.
			String expression1 = expression.replace(regex, replace);
			// 아규먼트 치환
			String arraySizeParameter1 = arraySizeParameter.substring(0, indexPos + 1) + ix + arraySizeParameter.substring(indexPos + 1);
			// 다음이 있는 경우 재귀호출
			if (0 < arraySizeParameter1.indexOf("[]")) {
				// 배열 처리	
				if (!doMappingRuleDetailArray(arraySizeParameter1, index + 1, targetPath1, expression1, isSimple, log, target, targetPrefix, source, sourcePrefix, evaluator)) {
					// When the inner array is missing or empty, the target path up to this level's
					// placeholder, with the current index, is still requested from the target,
					// e.g. x[i1]\y gives x[2].
					target.getField(targetPrefix + targetPath.substring(0, targetPath.indexOf(regex)) + replace);
				}
				// 현재 상위 배열의 인덱스까지 치환된 배열후보 필드 경로를 얻어온다.
			} else {
				// 항목 처리
				doMappingRuleDetail(targetPath1, expression1, isSimple, log, target, targetPrefix, source, sourcePrefix, evaluator);
			}
		}
		return true;
	}

	protected void doMappingRuleDetail(final String targetPath, final String expression, final boolean isSimple, final Log log, final com.quaredex.igate.message.Record target,
			final String targetPrefix, final com.quaredex.igate.message.Record[] source, final String[] sourcePrefix, final Evaluator evaluator) throws IGateException {
		int idx;
		Object value;
		// A simple expression is dispatched on its first character: # reads a target field, $ a
		// source field and @ the transaction context; anything else is tried as a quoted literal,
		// then a number, then a runtime operation variable. Other expressions go to the evaluator.
		if (isSimple) {
			int len;
			switch (expression.charAt(0)) {
				// Target Field Expression
				case '#':
					if (log.isTraceEnabled()) {
						MessageLog.trace(log, "TGRT0057", "[TGRT0057] mapping to {0} from the target field {1}", new Object[] {targetPath, expression.substring(1)});
					}
					value = target.getField(targetPrefix + expression.substring(1));
					break;
				// Source Field Expression
				case '$':
					int sourceIndex;
					// The backslash must sit at position 2 or later so at least one digit comes
					// after '$'; a missing backslash gives -1 and also fails. E.g. $1\name reads
					// field \name of source 1.
					if (2 > (idx = expression.indexOf('\\'))) {
						throw new IGateException("EGRT0051", "[EGRT0051] Invalid source {0}", new Object[] {expression});
					}
					sourceIndex = Integer.parseInt(expression.substring(1, idx));
					// 입력 레코드가 없으면 매핑하지 않는다.
					if (null == source[sourceIndex]) {
						// The detail is skipped and the target field is left untouched.
						return;
					}
					String sourceField = expression.substring(idx);
					if (log.isTraceEnabled()) {
						MessageLog.trace(log, "TGRT0056", "[TGRT0056] mapping to {0} from {2} at {1}", new Object[] {targetPath, Integer.toString(sourceIndex), sourceField});
					}
					value = source[sourceIndex].getField(sourcePrefix[sourceIndex] + sourceField);
					break;
				// Transaction Context
				case '@':
					if (log.isTraceEnabled()) {
						MessageLog.trace(log, "TGRT0058", "[TGRT0058] mapping to {0} from the transaction context {1}", new Object[] {targetPath, expression.substring(1)});
					}
					value = TransactionContext.getValue(expression.substring(1), null);
					break;
				// String Literal / Primitive Literal
				default:
					if (log.isTraceEnabled()) {
						MessageLog.trace(log, "TGRT0059", "[TGRT0059] mapping to {0} from the value {1}", new Object[] {targetPath, expression});
					}
					len = expression.length();
					// String Literal
					if (('"' == expression.charAt(0)) || ('\'' == expression.charAt(0))) {
						// The first and last characters are cut off as quotes before escapes are
						// processed.
						value = Parser.replaceEscape(expression.substring(1, len - 1));
						break;
					}
					// Primitive Literal
					if (NumberUtils.isCreatable(expression)) {
						// Text that NumberUtils.isCreatable accepts, such as 12, -3.5 or 0x1F, is
						// turned into a Number through Numeric.
						value = new Numeric(expression).toNumber();
						break;
					}
					// Run-Time Operation Variable
					OperationEngine operationEngine = (OperationEngine) transactionContextBean.getContext("-RunTime-Operation");
					if (!operationEngine.hasVariable(expression)) {
						throw new IGateException("EGRT0051", "[EGRT0051] Invalid source {0}", new Object[] {expression});
					}
					try {
						value = operationEngine.getVariableValue(expression);
					} catch (Throwable th) {
						throw new IGateException(th, "EGRT0053", "[EGRT0053] Error on variable {0} : {1}", new Object[] {expression, th.toString()});
					}
			}
		} else {
			if (log.isTraceEnabled()) {
				MessageLog.trace(log, "TGRT0055", "[TGRT0055] mapping to {0} from {1}", new Object[] {targetPath, expression});
			}
			value = evaluator.getValue(expression);
		}
		// Every branch except the missing-source case ends here, writing whatever value was found
		// into the target field under targetPrefix.
		target.getField(targetPrefix + targetPath).setValue(value);
	}

	/**
	 * Walks the collection depth first by index and takes each nested ArrayImpl out of add mode
	 * after its own children are done; plain fields are left alone.
	 */
	protected void fixArraySize(final FieldCollection array) throws IGateException {
		int count = array.getSize();
		for (int idx = 0; count > idx; ++idx) {
			Field field = array.getField(idx);
			if (field instanceof FieldCollection) {
				fixArraySize((FieldCollection) field);
				if (field instanceof ArrayImpl) {
					((ArrayImpl) field).offAddMode();
				}
			}
		}
	}

}
