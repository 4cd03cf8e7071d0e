/*
 * Node whose script text sits in a Value child element. getScriptName builds "_Script_" plus the
 * full index. setScriptBody removes the old Value before adding a new CDATA one, so only one Value
 * child remains.
 */
package com.quaredex.igate.rule.operation;

import org.dom4j.Element;

public class Script extends Node {
	protected final OperationNodeType operationNodeType;

	public Script(String parentIndex, Element activity, String[] nexts, OperationNodeType operationNodeType) {
		super(parentIndex, activity, nexts);

		this.operationNodeType = operationNodeType;
	}

	public OperationNodeType getOperationNodeType() {
		return this.operationNodeType;
	}

	public String getScriptName() {
		return "_Script_" + getFullIndex();
	}

	public String getScriptBody() {
		return getElement().element("Value").getText();
	}

	public void setScriptBody(String scriptBody) {
		getElement().remove(getElement().element("Value"));
		getElement().addElement("Value").addCDATA(scriptBody);
	}
}
