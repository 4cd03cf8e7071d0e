/*
 * Node that keeps fault routes as children of its element: one Catch child per fault name and one
 * CatchAll addressed by a null name, each pointing to a target with a description. Add, update and
 * delete all locate the entry through search, so add refuses a name already present while update
 * and delete refuse a missing one.
 */
package com.quaredex.igate.rule.operation;

import java.util.List;
import java.util.Objects;

import org.dom4j.Element;

public class FaultHandler extends Node {
    protected final Scope scope;

    public FaultHandler(Transitions parent, String parentIndex, Element activity, String[] nexts) {
	super(parentIndex, activity, nexts);
	// Plain cast; a parent that is not a Scope throws ClassCastException.
	this.scope = (Scope) parent;
    }

    @Override
    public String getLabel() {
	return getDesc();
    }

    @Override
    public OperationNodeType getOperationNodeType() {
	return OperationNodeType.FaultHandler;
    }

    public Scope getScope() {
	return scope;
    }

    public void addFaultHandler(String faultName, String target, String desc) {
	if (search(faultName) != null)
	    throw new IllegalArgumentException("fault name duplicated:" + (faultName == null ? "all" : faultName));

	Element element;
	if (faultName != null) {
	    element = getElement().addElement(XML_ELEMENT_CATCH);
	    element.addAttribute(XML_ATTRIBUTE_FAULT_NAME, faultName);
	} else {
	    element = getElement().addElement(XML_ELEMENT_CATCH_ALL);
	}

	element.addAttribute(XML_ATTRIBUTE_TARGET, target);
	element.addAttribute(XML_ATTRIBUTE_DESC, desc);
    }

    public void updateFaultHandler(String faultName, String target, String desc) {
	Element element = search(faultName);
	if (element == null)
	    throw new IllegalArgumentException("cannot find fault name:" + (faultName == null ? "ALL" : faultName));
	element.addAttribute(XML_ATTRIBUTE_TARGET, target);
	element.addAttribute(XML_ATTRIBUTE_DESC, desc);
    }

    public void deleteFaultHandler(String faultName) {
	Element element = search(faultName);
	if (element == null)
	    throw new IllegalArgumentException("cannot find fault name:" + (faultName == null ? "ALL" : faultName));
	getElement().remove(element);
    }

    /**
     * Returns every child element in document order, Catch and CatchAll mixed.
     */
    public List<Element> getFaultHandlers() {
	return getElement().elements();
    }

    /**
     * A null name maps to the first CatchAll child; otherwise the first Catch whose faultName
     * equals the name wins, and null means no match.
     */
    private Element search(String faultName) {
	if (faultName == null)
	    return getElement().element(XML_ELEMENT_CATCH_ALL);

	for (Element info : getElement().elements(XML_ELEMENT_CATCH))
	    if (Objects.equals(faultName, info.attributeValue(XML_ATTRIBUTE_FAULT_NAME)))
		return info;

	return null;
    }
}
