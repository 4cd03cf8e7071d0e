/*
 * Node whose operation type is supplied by the caller rather than fixed by the class, so one class
 * can stand for any type passed in.
 */
package com.quaredex.igate.rule.operation;

import org.dom4j.Element;

public class LoopControl extends Node {
    protected final OperationNodeType operationNodeType;

    public LoopControl(String parentIndex, Element activity, String[] nexts, OperationNodeType operationNodeType) {
	super(parentIndex, activity, nexts);
	this.operationNodeType = operationNodeType;
    }

    @Override
    public OperationNodeType getOperationNodeType() {
	return operationNodeType;
    }
}
