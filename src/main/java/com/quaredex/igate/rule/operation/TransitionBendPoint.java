/*
 * Wraps one TransitionBendPoint XML element and reads or writes its two width/height pairs and its
 * sequence position as string attributes. Each getter parses its attribute on every call, so a
 * missing attribute throws NumberFormatException. Transition keeps sequence in step with its list
 * order.
 */
package com.quaredex.igate.rule.operation;

import org.dom4j.Element;

/**
 *	Transition BendPoint
 */
public class TransitionBendPoint {
    protected final Element parent;
    protected final Element element;

    public TransitionBendPoint(Transition transitions, Element element) {
    	// parent is the bendPoints element at the time of construction.
    	this.parent = element.getParent();
    	this.element = element;
    }
    
    public Element getParent() {
    	return this.parent;
    }
    
    public Element getElement() {
    	return this.element;
    }
    
    public int getFirstWidth() {
    	return Integer.parseInt(getElement().attributeValue("first-width"));
    }
    
    public void setFirstWidth(int firstWidth) {
    	getElement().addAttribute("first-width", Integer.toString(firstWidth));
    }
    
    public int getFirstHeight() {
    	return Integer.parseInt(getElement().attributeValue("first-height"));
    }
    
    public void setFirstHeight(int firstHeight) {
    	getElement().addAttribute("first-height", Integer.toString(firstHeight));
    }
    
    public int getSecondWidth() {
    	return Integer.parseInt(getElement().attributeValue("second-width"));
    }
    
    public void setSecondWidth(int secondWidth) {
    	getElement().addAttribute("second-width", Integer.toString(secondWidth));
    }
    
    public int getSecondHeight() {
    	return Integer.parseInt(getElement().attributeValue("second-height"));
    }
    
    public void setSecondHeight(int secondHeight) {
    	getElement().addAttribute("second-height", Integer.toString(secondHeight));
    }
    
    public int getIndex() {
    	// sequence is the point's position in the owning Transition's list, renumbered 0..n-1
    	// after each insert or removal.
    	return Integer.parseInt(getElement().attributeValue("sequence"));
    }
    
    public void setIndex(int index) {
    	getElement().addAttribute("sequence", Integer.toString(index));
    }
}
