/*
 * Turns one parameter element into a kind and a value once, at construction, from its from
 * attribute and the text of its Value child. Both results are final, so later edits to the element
 * change only what getDesc and getLabel return.
 */
package com.quaredex.igate.rule.operation;

import org.dom4j.Element;

public class ActivityParameter implements OperationItem {
    public enum ParameterType {
	Constant, Variable, Context, Expression
    }

    protected final ParameterType type;
    protected final Object value;
    protected final Element element;

    public ActivityParameter(Element element) {
	this.element = element;

	// Switching on a String throws NullPointerException when the from attribute is absent; any
	// unknown from value falls through to Expression.
	switch (element.attributeValue(XML_ATTRIBUTE_FROM)) {
	case "Constant":
	    String paramType = element.attributeValue(XML_ATTRIBUTE_TYPE);
	    // Constant text is parsed by the type attribute, e.g. type int with Value 42 gives Integer
	    // 42; a bad number throws NumberFormatException, boolean is true only for text equal to
	    // true ignoring case, and any other type keeps the raw String.
	    switch (paramType) {
	    case "byte":
		value = new Byte(element.elementText(XML_ELEMENT_VALUE));
		break;
	    case "short":
		value = new Short(element.elementText(XML_ELEMENT_VALUE));
		break;
	    case "int":
		value = new Integer(element.elementText(XML_ELEMENT_VALUE));
		break;
	    case "long":
		value = new Long(element.elementText(XML_ELEMENT_VALUE));
		break;
	    case "float":
		value = new Float(element.elementText(XML_ELEMENT_VALUE));
		break;
	    case "double":
		value = new Double(element.elementText(XML_ELEMENT_VALUE));
		break;
	    case "boolean":
		value = new Boolean(element.elementText(XML_ELEMENT_VALUE));
		break;
	    default:
		value = element.elementText(XML_ELEMENT_VALUE);
		break;
	    }

	    type = ParameterType.Constant;
	    break;
	case "Variable":
	    value = element.elementText(XML_ELEMENT_VALUE);
	    type = ParameterType.Variable;
	    break;
	case "Context":
	    value = element.elementText(XML_ELEMENT_VALUE);
	    type = ParameterType.Context;
	    break;
	default:
	    value = element.elementText(XML_ELEMENT_VALUE);
	    type = ParameterType.Expression;
	    break;
	}

    }

    @Override
    public String getDesc() {
	return getElement().attributeValue(XML_ATTRIBUTE_DESC);
    }

    @Override
    public void setDesc(String desc) {
	getElement().addAttribute(XML_ATTRIBUTE_DESC, desc);
    }

    @Override
    public String getLabel() {
	return getDesc();
    }

    @Override
    public Element getElement() {
	return element;
    }

    public ParameterType getParameterType() {
	return type;
    }

    public Object getValue() {
	return value;
    }

    /**
     * Only Variable parameters count, and the names null, log and throwed are excluded, so a
     * parameter freshly added with Value null is not a defined variable.
     */
    public boolean isDefinedVariable() {
	if (ParameterType.Variable == type) {
	    if (value instanceof String) {
		switch ((String) value) {
		case "null":
		case "log":
		case "throwed":
		    return false;
		}
	    }
	    return true;
	}
	return false;
    }
}
