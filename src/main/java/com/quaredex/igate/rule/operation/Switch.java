/*
 * Models a switch block whose XML element holds Case and Default scopes, each wired from an
 * internal start point to an internal end point. The constructor wraps each child of Activities as
 * a node in a map keyed by index, next to synthetic "start" and "end" points. It then takes the
 * scopes in the order of start's outgoing transitions. Creating, adding or removing a scope edits
 * both the XML and the map, and then renumbers start's outgoing orders so a Default scope sorts
 * last. New indexes come from lastIndex, the highest numeric index seen so far.
 */
package com.quaredex.igate.rule.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class Switch extends Transitions {
    protected final OperationNodeType operationNodeType;
	protected final HashMap<String, OperationNode> operationNodes;
	/**
	 * Highest numeric child index seen. getNextIndex hands out the value after it, and removal
	 * never lowers it, so an index is not reused within one instance.
	 */
	protected int lastIndex = 0;
	protected final Scope[] scopes;
	
	public Switch(String parentIndex, Element block, String[] nexts, OperationNodeType operationNodeType) {
		super(parentIndex, block, nexts);
		this.operationNodeType = operationNodeType;
		this.operationNodes = new HashMap<String, OperationNode>();
		this.operationNodes.put("start", new TransitionPoint(OperationNodeType.StartInternal));
        for (Element scope : this.getActivities().elements()) {
        	OperationNode operationNode = createOperationNode(this.getFullIndex(), scope, new String[] {"end"});
            if (null != operationNode) {
            	this.operationNodes.put(operationNode.getIndex(), operationNode);
            	int currIndex = Integer.parseInt(operationNode.getIndex());
            	if(currIndex > this.lastIndex) this.lastIndex = currIndex;
            }
        }
        this.operationNodes.put("end", new TransitionPoint(OperationNodeType.EndInternal));
        // The superclass constructor filled transitions from the XML with targets sorted by order,
        // so scopes follow that order, and each target of start is cast to Scope.
        String[] ifIndexs = this.transitions.get("start");
		this.scopes = new Scope[ifIndexs.length];
		for (int idx = 0; ifIndexs.length > idx; idx++) {
			this.scopes[idx] = (Scope) this.operationNodes.get(ifIndexs[idx]);
		}
	}

	@Override
	public OperationNodeType getOperationNodeType() {
		return operationNodeType;
	}
	
	@Override
    public OperationNode getOperationNode(String index) {
		return this.operationNodes.get(index);
	}

	@Override
	public List<OperationNode> getSubOperationNodes() {
		List<OperationNode> list = new LinkedList<OperationNode>();
	    list.add(this.operationNodes.get("start"));
        // Walks the Activities children in document order, not index order, so the list is start,
        // then the children as they appear in the XML, then end.
        for(Element act : this.getActivities().elements()) {
        	OperationNode operationNode = this.operationNodes.get(act.attributeValue("index"));
        	if (null != operationNode) list.add(operationNode);
        }
    	list.add(this.operationNodes.get("end"));		
		return list;
	}
	
	@Override
	public OperationNode createOperationNode(OperationNodeType operationNodeType, OperationRule operationRule) {
		Element activities = this.getActivities();
		Element newElement = null;
		Element subElement = null;
		switch(operationNodeType) {
		case Case:
			newElement = activities.addElement(operationNodeType.name());
			newElement.addAttribute("width", "100");
			newElement.addAttribute("height", "150");
			newElement.addAttribute("uniqueKey", operationRule.getNextUniqueKey());
			newElement.addElement("Activities");
			newElement.addElement("Transitions");
			// A new Case gets a condition that is literally true, in both its value and its Java
			// expression form.
			subElement = newElement.addElement("Condition");
	        subElement.addElement("Value").addCDATA("true");	
	        subElement.addElement("JavaExpression").addCDATA("true");
	        break;
		case Default:
			newElement = activities.addElement(operationNodeType.name());
			newElement.addAttribute("width", "100");
			newElement.addAttribute("height", "150");
			newElement.addAttribute("uniqueKey", operationRule.getNextUniqueKey());
			newElement.addElement("Activities");
			newElement.addElement("Transitions");
	        break;
		default:
	    	break;
		}
		newElement.addAttribute("index", Integer.toString(getNextIndex()));
		
		OperationNode operationNode = this.createOperationNode(this.getFullIndex(), newElement , null);
		this.operationNodes.put(operationNode.getIndex(), operationNode);
		
		this.connect(operationNode);
		return operationNode;
	}
	
	@Override
	public void addOperationNode(OperationNode operationNode) {
		// The node is re-indexed for this switch before its element is attached, so the map key
		// and the transition attributes use the new index.
		operationNode.setIndex(this.getNextIndex());
		this.getActivities().add(operationNode.getElement());
		
		this.operationNodes.put(operationNode.getIndex(), operationNode);
		
		this.connect(operationNode);
	}
	
	@Override
	public void removeOperationNode(OperationNode operationNode) {
		operationNode = this.operationNodes.remove(operationNode.getIndex());
		if (null != operationNode) {
			// Each list is copied to an array first because disconnect removes the transition from
			// these same lists while the loop runs.
			for (Transition transition : operationNode.getSourceTransitions().toArray(new Transition[operationNode.getSourceTransitions().size()])) {
				transition.disconnect();
			}
			for (Transition transition : operationNode.getTargetTransitions().toArray(new Transition[operationNode.getTargetTransitions().size()])) {
				transition.disconnect();
			}
			operationNode.getElement().getParent().remove(operationNode.getElement());
			ReOrderTransition();
		}
	}
	
	protected synchronized int getNextIndex() {
		return ++this.lastIndex;
	}
	
	protected void connect(OperationNode operationNode) {
		Element from = this.getTransitions().addElement("Transition");
		Element to = this.getTransitions().addElement("Transition");
		
		from.addAttribute("from", "start");
		from.addAttribute("to", operationNode.getIndex());
		// The start edge's order begins as the node's index so the new scope sorts after the
		// existing ones, which were renumbered to 0..n-1. The edge to end gets order 0.
		from.addAttribute("order", operationNode.getIndex());
		
		to.addAttribute("from", operationNode.getIndex());
		to.addAttribute("to", "end");
		to.addAttribute("order", "0");
		
		// Constructing each Transition looks up both ends through getOperationNode and registers
		// itself on them, which is why the node was put in the map first.
		new Transition(this, from);
		new Transition(this, to);
		
		ReOrderTransition();
	}
	
	// Renumbers the outgoing transitions of "start", keeping the Default scope last
	private synchronized void ReOrderTransition() {
		ArrayList<Transition> list = new ArrayList<Transition>(this.operationNodes.get("start").getSourceTransitions());
 		for(Transition trn : list) {
 			if(trn.getTarget().getOperationNodeType() == OperationNodeType.Default) {
 				trn.setOrder(Integer.MAX_VALUE);
 			}
		}

		// Subtraction is a sound comparator here because orders are non-negative. Example: Cases
		// at 0 and 1, Default at 2 raised to MAX_VALUE, and a new Case at 3 give 0,1,3,MAX, which
		// is renumbered 0,1,2,3 with Default last.
		Collections.sort(list, (o1,o2) -> o1.getOrder()-o2.getOrder());

		int idx = 0;
		for(Transition trn : list) {
			trn.setOrder(idx++);
		}
	}
}
