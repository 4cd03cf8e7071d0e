/*
 * Abstract base for operation nodes that wraps a dom4j element: most properties are read from and
 * written to its attributes on every call, while index, full index and nexts are captured at
 * construction. Transitions are kept only in memory, in one list where the node is the source and
 * one where it is the target.
 */
package com.quaredex.igate.rule.operation;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public abstract class Node implements OperationNode {
    protected final Element element;
    protected final String fullIndex;
    protected final String index;
    protected final String[] nexts;

    private List<Transition> sourceTransitions = new LinkedList<>();
    private List<Transition> targetTransitions = new LinkedList<>();

    public Node(String parentIndex, Element element, String[] nexts) {
	this.element = element;
	this.nexts = nexts;
	// element must be assigned first because getIndex reads its index attribute; fullIndex joins
	// parent and own index, e.g. parent 3 and index 2 give 3_2.
	this.index = getIndex();
	this.fullIndex = null == parentIndex ? index : parentIndex + "_" + index;
    }

    @Override
    public String getUniqueKey() {
	return getElement().attributeValue(XML_ATTRIBUTE_UNIQUE_KEY);
    }

    @Override
    public String getFullIndex() {
	return fullIndex;
    }

    @Override
    public String getIndex() {
	return getElement().attributeValue(XML_ATTRIBUTE_INDEX);
    }

    @Override
    public void setIndex(int index) {
	// Only the attribute changes; the cached index and fullIndex keep their constructor values.
	getElement().addAttribute(XML_ATTRIBUTE_INDEX, Integer.toString(index));
    }

    @Override
    public String getDesc() {
	return getElement().attributeValue(XML_ATTRIBUTE_DESC, "");
    }

    @Override
    public void setDesc(String desc) {
	getElement().addAttribute(XML_ATTRIBUTE_DESC, desc);
    }

    @Override
    public String getLabel() {
	// For desc Send and index 4 the label is Send #4; a missing desc gives a leading space before
	// #4.
	return getDesc() + " #" + getIndex();
    }

    @Override
    public String[] getNexts() {
	return nexts;
    }

    @Override
    public Element getElement() {
	return element;
    }

    @Override
    public int getX() {
	// Integer.parseInt throws NumberFormatException when xPos is absent or not a whole number;
	// getY behaves the same for yPos.
	return Integer.parseInt(getElement().attributeValue(XML_ATTRIBUTE_X));
    }

    @Override
    public void setX(int x) {
	getElement().addAttribute(XML_ATTRIBUTE_X, Integer.toString(x));
    }

    @Override
    public int getY() {
	return Integer.parseInt(getElement().attributeValue(XML_ATTRIBUTE_Y));
    }

    @Override
    public void setY(int y) {
	getElement().addAttribute(XML_ATTRIBUTE_Y, Integer.toString(y));
    }

    @Override
    public List<Transition> getSourceTransitions() {
	return sourceTransitions;
    }

    @Override
    public List<Transition> getTargetTransitions() {
	return targetTransitions;
    }

    @Override
    public void addTransition(Transition transition) {
	// A transition whose source and target are both this node lands only in the source list; one
	// touching neither is ignored.
	if (this == transition.getSource())
	    sourceTransitions.add(transition);
	else if (this == transition.getTarget())
	    targetTransitions.add(transition);
    }

    @Override
    public void removeTransition(Transition transition) {
	if (this == transition.getSource())
	    sourceTransitions.remove(transition);
	else if (this == transition.getTarget())
	    targetTransitions.remove(transition);
    }
}
