/*
 * Stands for the synthetic start or end point inside a container such as Switch, with no XML
 * element, description, key or position. Its index is derived from its type: StartInternal gives
 * "start" and any other type gives "end". That is the key transitions use in their from and to
 * attributes. It keeps only the lists of edges leaving and entering it, which Transition updates
 * as edges connect and disconnect.
 */
package com.quaredex.igate.rule.operation;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class TransitionPoint implements OperationNode {
	protected final OperationNodeType operationNodeType;
	private List<Transition> sourceTransitions = new LinkedList<Transition>();
    private List<Transition> targetTransitions = new LinkedList<Transition>();

    public TransitionPoint(OperationNodeType operationNodeType) {
		super();
		this.operationNodeType = operationNodeType;
	}
	
	@Override
	public String getDesc() {
		return "";
	}

	@Override
	public void setDesc(String desc) {
	}
	
	@Override
	public String getLabel() {
		return getDesc();
	}
	
	@Override
	public Element getElement() {
		return null;
	}
	
	@Override
	public OperationNodeType getOperationNodeType() {
		return this.operationNodeType;
	}

	@Override
	public String getFullIndex() {
		return "";
	}

	@Override
	public String getUniqueKey() {
		return "";
	}

	@Override
	public String getIndex() {
		return (OperationNodeType.StartInternal == this.operationNodeType) ? "start" : "end";
	}

	@Override
	public void setIndex(int index) {
		// Not Use
	}

	@Override
	public String[] getNexts() {
		return null;
	}

	@Override
	public int getX() {
		// Not Use
		return 0;
	}

	@Override
	public void setX(int x) {
		// Not Use
	}

	@Override
	public int getY() {
		// Not Use
		return 0;
	}

	@Override
	public void setY(int y) {
		// Not Use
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
		// An edge goes to the outgoing list if this is its source, or else to the incoming list if
		// this is its target. An edge touching neither is ignored.
		if(this == transition.getSource()) {
			this.sourceTransitions.add(transition);
        }
        else if(this == transition.getTarget()) {
        	this.targetTransitions.add(transition);
        }
		
	}
	
	@Override
	public void removeTransition(Transition transition) {
		if(this == transition.getSource()) {
			this.sourceTransitions.remove(transition);
        }
        else if(this == transition.getTarget()) {
        	this.targetTransitions.remove(transition);
        }
	}
}
