/*
 * Switch of type Fork that wraps its Parameter children in ActivityParameter objects, as ForEach
 * does, and builds its own child nodes.
 */
package com.quaredex.igate.rule.operation;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class Fork extends Switch implements Parametered {
    protected List<ActivityParameter> parameters = new LinkedList<>();

    public Fork(String parentIndex, Element block, String[] nexts) {
	super(parentIndex, block, nexts, OperationNodeType.Fork);
	List<Element> params = getElement().elements("Parameter");
	if (null != params) {
	    for (Element param : params) {
		parameters.add(new ActivityParameter(param));
	    }
	}
    }

    /**
     * Builds a child in order: write the new element under the activities element, give it the
     * next index, then wrap it, register it by index in operationNodes and connect it. Only Scope
     * creates an element; any other type leaves newElement null and ends in a NullPointerException
     * at the index step.
     */
    @Override
    public OperationNode createOperationNode(OperationNodeType operationNodeType, OperationRule operationRule) {
	final Element activities = getActivities();
	Element newElement = null;
	switch (operationNodeType) {
	case Scope:
	    newElement = activities.addElement(XML_ELEMENT_SCOPE);
	    // A new Scope starts at 100 by 150 with empty Activities and Transitions children.
	    newElement.addAttribute(XML_ATTRIBUTE_WIDTH, "100");
	    newElement.addAttribute(XML_ATTRIBUTE_HEIGHT, "150");
	    newElement.addAttribute(XML_ATTRIBUTE_UNIQUE_KEY, operationRule.getNextUniqueKey());
	    newElement.addElement(XML_ELEMENT_ACTIVITIES);
	    newElement.addElement(XML_ELEMENT_TRANSITIONS);
	    break;
	default:
	    break;
	}

	newElement.addAttribute(XML_ATTRIBUTE_INDEX, Integer.toString(getNextIndex()));

	OperationNode operationNode = createOperationNode(getFullIndex(), newElement, null);

	operationNodes.put(operationNode.getIndex(), operationNode);

	connect(operationNode);

	return operationNode;
    }

    @Override
    public List<ActivityParameter> getActivityParameters() {
	return parameters;
    }

    @Override
    public void addParameter(String type, String desc) {
	Element element = getElement().addElement("Parameter");
	element.addAttribute(XML_ATTRIBUTE_TYPE, type);
	element.addAttribute(XML_ATTRIBUTE_DESC, desc);
	// Number parameters become Constant 0 and all others Variable null; ActivityParameter parses
	// only primitive type names, so type java.lang.Number keeps its value as the String 0.
	if (type.equals(Number.class.getCanonicalName())) {
	    element.addAttribute(XML_ATTRIBUTE_FROM, ActivityParameter.ParameterType.Constant.toString());
	    element.addElement(XML_ELEMENT_VALUE).addCDATA("0");
	} else {
	    element.addAttribute(XML_ATTRIBUTE_FROM, ActivityParameter.ParameterType.Variable.toString());
	    element.addElement(XML_ELEMENT_VALUE).addCDATA("null");
	}
	parameters.add(new ActivityParameter(element));
    }
}
