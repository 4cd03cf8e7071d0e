/*
 * Reads one operation variable from a Variable XML element, looking up the attribute again on
 * every call, so edits to the element show up immediately. isParameter is true only for an
 * isParameter value of "true" in any letter case; a missing attribute reads as false.
 */
package com.quaredex.igate.rule.operation;

import com.quaredex.igate.repository.meta.IOperationVariable;

import org.dom4j.Element;

public class OperationVariable implements IOperationVariable {
	public final Element element;

	public OperationVariable(Element variable) {
		this.element = variable;
	}

	public String getVariableName() {
		return this.element.attributeValue("name");
	}

	public String getVariableType() {
		return this.element.attributeValue("type");
	}

	public String getVariableDesc() {
		return this.element.attributeValue("desc");
	}

	public String getRecordId() {
		return this.element.attributeValue("recordId");
	}

	public boolean isParameter() {
		return Boolean.parseBoolean(this.element.attributeValue("isParameter"));
	}

	public String getUniqueKey() {
		return this.element.attributeValue("uniqueKey");
	}
}
