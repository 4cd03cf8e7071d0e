/*
 * Node whose parameters are read once, at construction, from its Parameter child elements. After
 * that, addParameter keeps the list and the XML in step. A declared type ending in "..." makes no
 * Parameter element; instead it sets the dynamic XML attribute and keeps the bare type and
 * description only in memory. Callers can also attach an arbitrary entity object.
 */
package com.quaredex.igate.rule.operation;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class ParameteredActivity extends Node implements Parametered {
	static public final String XML_NAME_DYNAMIC = "dynamic";

	protected final OperationNodeType operationNodeType;
	protected List<ActivityParameter> parameters = new LinkedList<ActivityParameter>();
	protected String dynamicParameterType;
	protected String dynamicParameterDesc;

	/**
	 * Holds whatever object callers attach; it stays null until setEntity is called.
	 */
	private Object entity = null;

	public ParameteredActivity(String parentIndex, Element element, String[] nexts, OperationNodeType operationNodeType) {
		super(parentIndex, element, nexts);

		this.operationNodeType = operationNodeType;

		List<Element> params = getElement().elements(Parametered.XML_ELEMENT_PARAMETER);
		if (null != params) {
			for (Element param : params) {
				this.parameters.add(new ActivityParameter(param));
			}
		}
	}

	public OperationNodeType getOperationNodeType() {
		return this.operationNodeType;
	}

	public List<ActivityParameter> getActivityParameters() {
		return this.parameters;
	}

	public void addParameter(String type, String desc) {
		// A variadic type such as "String..." sets dynamic to true and stores the type "String";
		// no Parameter element is added for it.
		if (type.endsWith("...")) {
			setDynamic(true);
			setDynamicParameterType(type.substring(0, type.length() - 3));
			setDynamicParameterDesc(desc);
			return;
		}
		Element element = getElement().addElement(Parametered.XML_ELEMENT_PARAMETER);
		element.addAttribute("type", type);
		element.addAttribute("desc", desc);
		// New parameters default to reading from a variable, and their value starts as the text
		// "null".
		element.addAttribute("from", ActivityParameter.ParameterType.Variable.toString());
		element.addElement("Value").addCDATA("null");
		this.parameters.add(new ActivityParameter(element));
	}

	public boolean isDynamic() {
		// A missing dynamic attribute counts as false.
		return Boolean.parseBoolean(getElement().attributeValue(ParameteredActivity.XML_NAME_DYNAMIC, "false"));
	}

	public void setDynamic(boolean dynamic) {
		getElement().addAttribute(ParameteredActivity.XML_NAME_DYNAMIC, Boolean.toString(dynamic));
	}

	public String getDynamicParameterType() {
		return this.dynamicParameterType;
	}

	public String getDynamicParameterDesc() {
		return this.dynamicParameterDesc;
	}

	public void setDynamicParameterType(String dynamicParameterType) {
		this.dynamicParameterType = dynamicParameterType;
	}

	public void setDynamicParameterDesc(String dynamicParameterDesc) {
		this.dynamicParameterDesc = dynamicParameterDesc;
	}

	public Object getEntity() {
		return this.entity;
	}

	public void setEntity(Object entity) {
		this.entity = entity;
	}
}
