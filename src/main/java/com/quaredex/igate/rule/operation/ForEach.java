/*
 * Scope of type ForEach that wraps each Parameter child of its element in an ActivityParameter at
 * construction and keeps that list in step with the XML.
 */
package com.quaredex.igate.rule.operation;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class ForEach extends Scope implements Parametered{
    protected List<ActivityParameter> parameters = new LinkedList<>();
    
    public ForEach(String parentIndex, Element block, String[] nexts) {
	super(parentIndex, block, nexts, OperationNodeType.ForEach);
	List<Element> params = getElement().elements("Parameter");
	if (null != params) {
	    for (Element param : params) {
		parameters.add(new ActivityParameter(param));
	    }
	}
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
	element.addAttribute(XML_ATTRIBUTE_FROM, ActivityParameter.ParameterType.Variable.toString());
	// A new parameter is a Variable holding null, which isDefinedVariable reports as not defined.
	element.addElement(XML_ELEMENT_VALUE).addCDATA("null");
	// Adding the wrapper here keeps getActivityParameters matching the element's Parameter
	// children.
	parameters.add(new ActivityParameter(element));	
    }
}
