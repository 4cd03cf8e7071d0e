/*
 * Abstract base for container nodes whose XML element has an Activities child holding the inner
 * nodes and a Transitions child holding the edges between them. The constructor derives the full
 * index from the parent's and precomputes, for each source index, the target indexes sorted by
 * order. Subclasses build their child nodes and answer getOperationNode lookups. loadTransitions
 * later turns each Transition element into a live Transition object once, and createTransition
 * adds new ones; a protected factory maps an element name to the node class that models it.
 */
package com.quaredex.igate.rule.operation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 *	Transition Set
 */
public abstract class Transitions implements OperationNode {
	protected final Element element;
	protected final String fullIndex;
    protected final String index;
    protected final String desc;
    protected final String[] nexts;
    protected final Map<String, String[]> transitions;
    protected boolean loaded = false;
    private List<Transition> sourceTransitions = new LinkedList<Transition>();
    private List<Transition> targetTransitions = new LinkedList<Transition>();
    protected final Log logger;
    
    public Transitions(String parentIndex, Element element, String[] nexts) {
        this.element = element;
        this.nexts = nexts;
        // element must be assigned before this line because getIndex and getDesc read from it.
        this.index = getIndex();
        this.desc = getDesc();
        // Example: parent "3" and index "2" give "3_2"; with no parent the full index is just "2".
        this.fullIndex = null == parentIndex ? this.index : (parentIndex + "_" + this.index);
        this.transitions = new HashMap<String, String[]>();
        this.logger = LogFactory.getLog(this.getClass());
        Map<String, Set<Element>> transMap = new HashMap<String, Set<Element>>();
        Set<Element> nextSet;
        for (Element trans : this.getTransitions().elements("Transition")) {
        	nextSet = transMap.get(trans.attributeValue("from"));
        	if (null == nextSet) {
        		// Edges from one source are grouped in a TreeSet ordered by their order attribute.
        		// Two edges with the same order compare as equal, so only the first of them is
        		// kept.
        		nextSet = new TreeSet<Element>((Element o1, Element o2) -> Integer.parseInt(o1.attributeValue("order"))-Integer.parseInt(o2.attributeValue("order")));
        		transMap.put(trans.attributeValue("from"), nextSet);
        	}
        	nextSet.add(trans);
        }
        
        for (Map.Entry<String, Set<Element>> entry : transMap.entrySet()) {
        	nextSet = entry.getValue();
            String[] nextIndexs = new String[nextSet.size()];
            Iterator<Element> it = nextSet.iterator();
            // Example: edges from "start" with orders 2,0,1 to "5","3","4" store start ->
            // ["3","4","5"].
            for (int ix = 0; it.hasNext(); ix++) {
            	nextIndexs[ix] = it.next().attributeValue("to");
            }
            this.transitions.put(entry.getKey(), nextIndexs);
        }
        transMap.clear();
    }
    
    @Override
    public String getUniqueKey() {
    	return getElement().attributeValue("uniqueKey");
    }
    
    @Override
    public String getFullIndex() {
    	return this.fullIndex;
    }
    
    @Override
    public String getIndex() {
    	return getElement().attributeValue("index");
    }
    
    @Override
    public void setIndex(int index) {
    	getElement().addAttribute("index", String.valueOf(index));
    }
    
    @Override
    public String getDesc() {
    	return getElement().attributeValue("desc");
    }
    
    @Override
    public void setDesc(String desc) {
    	getElement().addAttribute("desc", desc);
    }
    
    @Override
	public String getLabel() {
		// Example: desc "calc" and index 4 give "calc #4". A missing desc shows as "null #4"
		// through string concatenation.
		return getDesc()+" #"+getIndex();
	}
    
    @Override
    public String[] getNexts() {
    	return this.nexts;
    }
    
    @Override
    public Element getElement() {
    	return this.element;
    }
    
    /**
     * Resolves a child index, or "start"/"end", to a node. Transition construction relies on it to
     * find both ends.
     */
    public abstract OperationNode getOperationNode(String index);
    
    @Override
    public int getX() {
    	// Position and size are stored as string attributes and parsed on every read, so a missing
    	// one throws NumberFormatException.
    	return Integer.parseInt(getElement().attributeValue("xPos"));
    }
    
    @Override
    public void setX(int x) {
    	getElement().addAttribute("xPos", Integer.toString(x));
    }
    
    @Override
    public int getY() {
    	return Integer.parseInt(getElement().attributeValue("yPos"));
    }
    
    @Override
    public void setY(int y) {
    	getElement().addAttribute("yPos", Integer.toString(y));
    }
    
    public int getHeight() {
    	return Integer.parseInt(getElement().attributeValue("height"));
    }
    
    public void setHeight(int height) {
    	getElement().addAttribute("height", Integer.toString(height));
    }
    
    public int getWidth() {
    	return Integer.parseInt(getElement().attributeValue("width"));
    }
    
    public void setWidth(int width) {
    	getElement().addAttribute("width", Integer.toString(width));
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
    
    public Transition createTransition(OperationNode source, OperationNode target, int order) {
    	// The element is appended first, and the Transition constructor then resolves both ends by
    	// index, so both nodes must already be registered with getOperationNode.
    	Element element = this.getTransitions().addElement("Transition");
    	element.addAttribute("from", source.getIndex());
    	element.addAttribute("to", target.getIndex());
    	element.addAttribute("order", Integer.toString(order));
    	return new Transition(this, element);
    }
    
    public Element getActivities() {
    	// dom4j returns null when the element has no Activities child.
    	return getElement().element("Activities");
    }
    
    public Element getTransitions() {
    	return getElement().element("Transitions");
    }
    
    public synchronized void loadTransitions() {
        if (!this.loaded) {
        	// For an OperationRule, edges leaving start are skipped. The loaded flag makes this
        	// run once, since each further call would register another Transition object on the
        	// same nodes.
        	boolean isOperation = (this instanceof OperationRule);
        	for (Element trans : getTransitions().elements("Transition")) {
        		if(isOperation && "start".equals(trans.attributeValue("from"))) continue;
                new Transition(this, trans); 	
        	}
            this.loaded = true;
        }
    }
    
    public abstract List<OperationNode> getSubOperationNodes();
    
    public abstract OperationNode createOperationNode(OperationNodeType operationNodeType, OperationRule operationRule);
    
    public abstract void addOperationNode(OperationNode operationNode);
    
    public abstract void removeOperationNode(OperationNode operationNode);

    /**
     * Maps the element name to a node type. An unknown name returns null, and the Switch
     * constructor skips such children. Break, Continue and ReThrow get no next indexes, and End
     * points to "end" whatever is passed.
     */
    protected OperationNode createOperationNode(String parentIndex, Element element, String[] nextIndexs) {
		switch(element.getName()) {
		case "Activity" : 
			return new ActivityInstance(parentIndex, element, nextIndexs, OperationNodeType.Activity);
		case "Script" : 
			return new Script(parentIndex, element, nextIndexs, OperationNodeType.Script);
		case "Operation" : 
			return new ActivityInstance(parentIndex, element, nextIndexs, OperationNodeType.Operation);
		case "InvokeActivity" : 
			return new ParameteredActivity(parentIndex, element, nextIndexs, OperationNodeType.InvokeActivity);
		case "InvokeOperation" : 
			return new ParameteredActivity(parentIndex, element, nextIndexs, OperationNodeType.InvokeOperation);
		case "Query" : 
			return new ActivityInstance(parentIndex, element, nextIndexs, OperationNodeType.Query);
		case "Service" : 
			return new ActivityInstance(parentIndex, element, nextIndexs, OperationNodeType.Service);
		case "Response" : 
			return new ActivityInstance(parentIndex, element, nextIndexs, OperationNodeType.Response);
		case "Condition" : 
			return new Condition(this, parentIndex, element, nextIndexs);
		case "Switch" : 
			return new Switch(parentIndex, element, nextIndexs, OperationNodeType.Switch);
		case "Case" : 
			return new Scope(parentIndex, element, nextIndexs, OperationNodeType.Case);
		case "Default" : 
			return new Scope(parentIndex, element, nextIndexs, OperationNodeType.Default);
		case "ForEach" : 
			return new ForEach(parentIndex, element, nextIndexs);
		case "While" : 
			return new Scope(parentIndex, element, nextIndexs, OperationNodeType.While);
		case "Break" : 
			return new LoopControl(parentIndex, element, null, OperationNodeType.Break);
		case "Continue" : 
			return new LoopControl(parentIndex, element, null, OperationNodeType.Continue);
		case "Scope" : 
			return new Scope(parentIndex, element, nextIndexs, OperationNodeType.Scope);
		case "FaultHandlers" : 
			return new FaultHandler(this, parentIndex, element, nextIndexs);
		case "Throw" : 
			return new ParameteredActivity(parentIndex, element, nextIndexs, OperationNodeType.Throw);
		case "ReThrow" : 
			return new LoopControl(parentIndex, element, null, OperationNodeType.ReThrow);
		case "Fork" : 
			return new Fork(parentIndex, element, nextIndexs);
		case "Start" : 
			return new ParameteredActivity(parentIndex, element, nextIndexs, OperationNodeType.Start);
		case "End" : 
			return new LoopControl(parentIndex, element, new String[] {"end"}, OperationNodeType.End);
		}
		return null;
	}

}
