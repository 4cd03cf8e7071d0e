/*
 * Represents the root block of an operation: it builds a Scope from the rule document's root
 * element and collects the variables the operation can see. Three built-in variables come first,
 * followed by one OperationVariable per Variable child of the Variables element. It also hands out
 * unique keys for newly created nodes. The first request scans the whole node tree for the largest
 * base-36 key, and each later request counts up from that value.
 */
package com.quaredex.igate.rule.operation;

import com.quaredex.igate.repository.meta.IOperationVariable;
import com.quaredex.igate.repository.meta.Operation;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.dom4j.Document;
import org.dom4j.Element;

public class OperationRule extends Scope {
	/**
	 * Fixed built-in variable whose name, type and description are set at construction; it never
	 * has a record id.
	 */
	private static class InternalOperationVariable implements IOperationVariable {
		private final String name;
		private final String type;
		private final String desc;

		private InternalOperationVariable(String name, String type, String desc) {
			this.name = name;
			this.type = type;
			this.desc = desc;
		}

		public String getVariableName() {
			return this.name;
		}

		public String getVariableType() {
			return this.type;
		}

		public String getVariableDesc() {
			return this.desc;
		}

		public String getRecordId() {
			return null;
		}
	}

	protected Operation operation;
	/**
	 * A negative value means the node tree has not been scanned yet; getNextUniqueKey replaces it
	 * on first use.
	 */
	protected int operationUniqueKey = -1;
	protected final Collection<IOperationVariable> variables = new LinkedList<IOperationVariable>();

	public OperationRule(String operationId, Document rule) {
		// The root has no enclosing index and no transition targets, so both are passed as null.
		super(null, rule.getRootElement(), null, OperationNodeType.Scope);

		// Built-in variables go in before the document's own, so they always come first when the
		// collection is iterated.
		variables.add(new InternalOperationVariable("null", null, "null"));
		variables.add(new InternalOperationVariable("log", Log.class.getName(), "log"));
		variables.add(new InternalOperationVariable("throwed", Throwable.class.getName(), "Throwed Exception or Error"));

		// This local shadows the field, which is why the loop adds to this.variables explicitly.
		Element variables = getVariables();
		if (null != variables) {
			for (Element variable : variables.elements("Variable")) {
				this.variables.add(new OperationVariable(variable));
			}
		}
	}

	public Operation getOperation() {
		return this.operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public Element getVariables() {
		return getElement().element("Variables");
	}

	public Collection<IOperationVariable> getOperationVariable() {
		return this.variables;
	}

	/**
	 * The root always starts at index "0" instead of following the "start" transition as Scope
	 * does; Scope's constructor calls this override.
	 */
	protected String findStartIndex() {
		return "0";
	}

	/**
	 * Synchronized so that two callers can never read and increment the counter at the same time
	 * and receive the same key.
	 */
	protected synchronized String getNextUniqueKey() {
		if (0 > operationUniqueKey) {
			operationUniqueKey = findUniqueKey(this);
		}

		// If the increment overflows past Integer.MAX_VALUE, counting restarts at 0.
		if (0 > ++operationUniqueKey) {
			operationUniqueKey = 0;
		}

		// Pads to four base-36 digits, e.g. 47 becomes "1b", then "0001b", then "001b"; values of
		// 36^4 or more keep only their last four digits.
		return StringUtils.right("000" + Integer.toString(operationUniqueKey, 36), 4);
	}

	/**
	 * Recurses into nested Scope, ForEach and While blocks and into every branch of Switch and
	 * Fork, returning the largest key found or 0.
	 */
	private int findUniqueKey(Scope scope) {
		int maxKey = 0;
		for (OperationNode transitionItem : scope.operationNodes.values()) {

			switch (transitionItem.getOperationNodeType()) {
			case Scope:
			case ForEach:
			case While: {
				int subKey = findUniqueKey((Scope) transitionItem);
				if (maxKey < subKey) {
					maxKey = subKey;
				}

				break;
			}
			case Switch:
			case Fork: {
				// Fork nodes are also read through Switch's list of branch scopes.
				for (Scope caseBlock : ((Switch) transitionItem).scopes) {
					int subKey = findUniqueKey(caseBlock);
					if (maxKey < subKey) {
						maxKey = subKey;
					}
				}

				break;
			}
			default:
				break;
			}

			String uniqueKey = transitionItem.getUniqueKey();
			if (StringUtils.isBlank(uniqueKey)) {
				continue;
			}

			// Keys that do not parse as base 36 are ignored rather than aborting the scan.
			try {
				int parsedKey = Integer.parseInt(uniqueKey, 36);

				if (maxKey < parsedKey) {
					maxKey = parsedKey;
				}
			} catch (Exception ignored) {
			}
		}

		return maxKey;
	}
}
