/*
 * Represents one directed edge between two operation nodes, backed by a Transition XML element
 * whose from, to and order attributes hold the endpoint indexes and the edge's position. The
 * constructor resolves both endpoints through the containing Transitions' getOperationNode and
 * registers the edge on each, so the nodes' source and target lists mirror the live edges.
 * disconnect detaches the edge from both nodes and from the XML but keeps the endpoints, which
 * lets reconnect restore it. Bend points live in a bendPoints child element and are mirrored in a
 * list ordered by their sequence attribute.
 */
package com.quaredex.igate.rule.operation;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.springframework.util.CollectionUtils;

public class Transition implements OperationItem {
    protected final Element parent;
    protected final Element element;
    protected OperationNode source;
    protected OperationNode target;
    protected boolean connected = false;
    private List<TransitionBendPoint> bendpoints = null;

    public Transition(Transitions transitions, Element element) {
    	this.parent = element.getParent();
    	this.element = element;
    	// getTransitionBendPoints adds an empty bendPoints child if it is missing, so loading a
    	// Transition can change the XML. The list stays null when there are no points.
    	List<Element> bendpoints = this.getTransitionBendPoints().elements("TransitionBendPoint");
    	if(!CollectionUtils.isEmpty(bendpoints)) {
    		this.bendpoints = new LinkedList<TransitionBendPoint>();
    		for(Element elms : bendpoints) {
    			this.bendpoints.add(new TransitionBendPoint(this, elms));
    		}
    		this.reOrderBendPoints();
    	}
        this.connect(transitions.getOperationNode(element.attributeValue("from")), transitions.getOperationNode(element.attributeValue("to")));
    }
    
    
	@Override
	public String getDesc() {
		return getElement().attributeValue("desc", "");
	}

	@Override
	public void setDesc(String desc) {
		getElement().addAttribute("desc", desc);
	}

	@Override
	public String getLabel() {
		String desc = getDesc();
		// Condition or FaultHandler sources show the desc or "#order". Any other source with
		// several outgoing edges shows "#order" or "#order-desc", e.g. "#2-ok". Otherwise only the
		// desc is shown.
		if ((getSource() instanceof Condition) || (getSource() instanceof FaultHandler)) {
			return StringUtils.isBlank(desc) ? ("#" + getOrder()) : desc;
		}
		else if (connected && 1 < getSource().getSourceTransitions().size()) {
			return StringUtils.isBlank(desc) ? ("#" + getOrder()) : ("#" + getOrder() + "-" + desc);
		}
		return desc;
	}
	
	public String getSourceTerminal() {
		return getElement().attributeValue("fromTerminal", "bottom");
	}
	
	public void setSourceTerminal(String sourceTerminal) {
		getElement().addAttribute("fromTerminal", sourceTerminal);
	}
	
	public String getTargetTerminal() {
		return getElement().attributeValue("toTerminal", "top");
	}
	
	public void setTargetTerminal(String targetTerminal) {
		getElement().addAttribute("toTerminal", targetTerminal);
	}

	@Override
	public Element getElement() {
		return element;
	}

   public OperationNode getSource() {
    	return source;
    }
    
   public OperationNode getTarget() {
    	return target;
    }
    
    public boolean isConnected() {
    	return connected;
    }
    
    public int getOrder() {
    	// Parsed from the attribute on every call, so a missing order makes Integer.parseInt throw
    	// NumberFormatException.
    	return Integer.parseInt(getElement().attributeValue("order"));
    }
    
    public void setOrder(int order) {
    	getElement().addAttribute("order", Integer.toString(order));
    }
    
    public void disconnect() {
    	if (connected) {
    		source.removeTransition(this);
    		target.removeTransition(this);
    		// source and target are left set so that reconnect() can re-attach the same endpoints.
    		parent.remove(getElement());
    		connected = false;
    	}
    }
    
    public void reconnect() {
    	if (!connected) {
    		connect(source, target);
    		parent.add(getElement());
        	// from and to are rewritten from the endpoints' current indexes, which setIndex may
        	// have changed while the edge was detached.
        	getElement().addAttribute("from", source.getIndex());
        	getElement().addAttribute("to", target.getIndex());
    	}
    }
    
    public void reconnect(OperationNode source, OperationNode target, int order) {
    		// There is no connected check here: connect first disconnects an attached edge, which
    		// also removes the element, before it is added back.
    		connect(source, target);
    		parent.add(getElement());
        	getElement().addAttribute("from", source.getIndex());
        	getElement().addAttribute("to", target.getIndex());
        	getElement().addAttribute("order", Integer.toString(order));
    }
    
    public Element getTransitionBendPoints() {
    	Element bendpointElement = element.element("bendPoints");
    	if(bendpointElement == null) {
    		bendpointElement = element.addElement("bendPoints");
    	}
    	return bendpointElement;
    }
    
    public List<TransitionBendPoint> getBendpoints() {
    	return this.bendpoints;
    }
    
    public TransitionBendPoint getBendpoint(int index) {
    	if(null != this.bendpoints && this.bendpoints.size() > index) {
    		return this.bendpoints.get(index);
    	}
    	return null;
    }
    
    public void insertBendpoint(int index, int firstWidth, int firstHeight, int secondWidth, int secondHeight) {
    	if(this.bendpoints == null) {
    		this.bendpoints = new LinkedList<TransitionBendPoint>();
    	}
    	Element element = this.getTransitionBendPoints().addElement("TransitionBendPoint");
    	element.addAttribute("sequence", Integer.toString(index));
    	element.addAttribute("first-width", Integer.toString(firstWidth));
    	element.addAttribute("first-height", Integer.toString(firstHeight));
    	element.addAttribute("second-width", Integer.toString(secondWidth));
    	element.addAttribute("second-height", Integer.toString(secondHeight));
        TransitionBendPoint bendpoint = new TransitionBendPoint(this, element);
        
		// Existing points are sorted by sequence, then the new one goes at index, or at the end if
		// index is past the size. Example: sequences 0,1 with index 1 give old0, new, old1,
		// renumbered 0,1,2. The XML element is always appended last; sequence carries the order.
		Collections.sort(this.bendpoints, (o1,o2) -> o1.getIndex()-o2.getIndex());
		if(index >= this.bendpoints.size()) {
			this.bendpoints.add(bendpoint);
		} else {
			this.bendpoints.add(index, bendpoint);
		}
		this.reOrderBendPoints();
    }
    
    public void updateBendpoint(int index, int firstWidth, int firstHeight, int secondWidth, int secondHeight) {
    	// Out-of-range indexes are ignored.
    	if(null != this.bendpoints && this.bendpoints.size() > index) {
    		TransitionBendPoint point = this.bendpoints.get(index);
    		point.setFirstWidth(firstWidth);
    		point.setFirstHeight(firstHeight);
    		point.setSecondWidth(secondWidth);
    		point.setSecondHeight(secondHeight);
    	}
    }
    
    public void removeBendpoint(int index) {
    	if(null == this.bendpoints) {
    		this.bendpoints = new LinkedList<TransitionBendPoint>();
    	}
    	// An index past the end removes nothing, but the sequences are still renumbered.
    	if(index < this.bendpoints.size()) {
    		TransitionBendPoint point = this.bendpoints.remove(index); 
    		point.getElement().getParent().remove(point.getElement());
    	}
    	this.reOrderBendPoints();
    }
    
    private void connect(OperationNode source, OperationNode target) {
    	if (connected) disconnect();
        this.source = source;
    	this.target = target;
    	// connected is true only when both endpoints resolved. A self-loop, with the same node at
    	// both ends, throws IllegalArgumentException.
    	this.connected = null != this.source && null != this.target;
    	if(connected && this.source == this.target) {
    		throw new IllegalArgumentException();
    	}
    	this.source.addTransition(this);
    	this.target.addTransition(this);
    }
    
    private final void reOrderBendPoints() {
		// Writes each point's list position into its sequence attribute so the XML matches the
		// list order.
		List<TransitionBendPoint> bendpoints = this.getBendpoints();
		int length = bendpoints.size();
		TransitionBendPoint point = null;
		for (int i = 0; i < length; i++) {
			point = bendpoints.get(i);
			point.setIndex(i);
		}
    }
}
