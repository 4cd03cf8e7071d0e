/*
 * Models one block of the operation flow, built from its XML element. Each child of the Activities
 * element becomes an OperationNode, keyed by its index and placed between internal start and end
 * points. The constructor records the highest numeric index, which getNextIndex uses to number new
 * nodes. It also records the Catch and CatchAll targets of a fault-handler child, which
 * getFaultHandler looks up. New nodes come either from createOperationNode, which writes a
 * skeleton XML element first, or from addOperationNode, which attaches an existing node. Both keep
 * the XML and the node map in step. getAllOperationNodes walks the map recursively, while
 * getSubOperationNodes follows the XML order of this block only.
 */
package com.quaredex.igate.rule.operation;

import com.quaredex.igate.exception.IGateException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class Scope extends Transitions {
	public static final String START_INDEX = "start";
	public static final String END_INDEX = "end";
	public static final String FAULT_HANDLER_INDEX = "faultHandlers";
	private final OperationNodeType operationNodeType;
	/**
	 * Keyed by index string; besides the numbered children it holds the "start" and "end" points
	 * and, if present, the "faultHandlers" node.
	 */
	protected final Map<String, OperationNode> operationNodes;
	/**
	 * Null when the block has no fault-handler child; otherwise Catch entries in document order,
	 * followed by the CatchAll entry.
	 */
	protected final List<FaultHandlerInfo> faultHandlers;
	protected final String startIndex;
	/**
	 * Highest numeric child index seen so far; new nodes receive the next value.
	 */
	protected int lastIndex = 0;

	public static class FaultHandlerInfo {
		public final String faultCode;
		public final String target;

		public FaultHandlerInfo(String faultCode, String target) {
			// A blank fault code is stored as null, which getFaultHandler treats as matching any
			// throwable.
			this.faultCode = StringUtils.isBlank(faultCode) ? null : faultCode;
			this.target = target;
		}
	}

	public Scope(String parentIndex, Element scope, String[] nexts, OperationNodeType operationNodeType) {
		super(parentIndex, scope, nexts);

		this.operationNodeType = operationNodeType;
		this.operationNodes = new HashMap<String, OperationNode>();
		// The internal start point is placed first, under "start", so transitions from "start"
		// resolve to a node.
		this.operationNodes.put(START_INDEX, new TransitionPoint(OperationNodeType.StartInternal));

		List<FaultHandlerInfo> faultHandlerInfos = null;
		for (Element act : getActivities().elements()) {
			// Each child receives the target list that transitions holds under its own index
			// attribute.
			OperationNode operationNode = createOperationNode(getFullIndex(), act, this.transitions.get(act.attributeValue("index")));
			// Children for which createOperationNode returns null are left out of the map and out
			// of the index count.
			if (null != operationNode) {
				this.operationNodes.put(operationNode.getIndex(), operationNode);

				if (OperationNodeType.FaultHandler == operationNode.getOperationNodeType()) {
					// The list is replaced, not appended to, so if several fault-handler children
					// exist only the last one's entries are kept.
					faultHandlerInfos = new LinkedList<FaultHandlerInfo>();

					for (Element faultHandler : act.elements("Catch")) {
						faultHandlerInfos.add(new FaultHandlerInfo(faultHandler.attributeValue("faultName"), faultHandler.attributeValue("target")));
					}

					Element faultHandler = act.element("CatchAll");
					if (null != faultHandler) {
						faultHandlerInfos.add(new FaultHandlerInfo(null, faultHandler.attributeValue("target")));
					}
				} else {
					// Every non-fault-handler index must parse as an integer; for children 1, 3
					// and 7, lastIndex ends at 7 and the next new node gets 8.
					int currIndex = Integer.parseInt(operationNode.getIndex());
					if (currIndex > this.lastIndex) {
						this.lastIndex = currIndex;
					}
				}
			}
		}

		// Added after the children, so the internal end point is stored under "end" last.
		this.operationNodes.put(END_INDEX, new TransitionPoint(OperationNodeType.EndInternal));
		this.faultHandlers = faultHandlerInfos;
		// Runs last, once the inherited transitions are loaded; OperationRule overrides it to
		// return "0".
		this.startIndex = findStartIndex();
	}

	public OperationNodeType getOperationNodeType() {
		return this.operationNodeType;
	}

	public OperationNode getOperationNode(String index) {
		return this.operationNodes.get(index);
	}

	/**
	 * Returns the target of the first matching entry, or null. An entry with a null code matches
	 * anything. Otherwise the code must equal the IGateException's code, so any other throwable
	 * only reaches the catch-all entry.
	 */
	public String getFaultHandler(Throwable th) {
		if (null == this.faultHandlers) {
			return null;
		}

		String code = (th instanceof IGateException) ? ((IGateException) th).code : null;
		for (FaultHandlerInfo faultHandler : this.faultHandlers) {
			if (null == faultHandler.faultCode || faultHandler.faultCode.equals(code)) {
				return faultHandler.target;
			}
		}

		return null;
	}

	/**
	 * Name is "_Condition_" followed by this block's full index.
	 */
	public String getConditionName() {
		return "_Condition_" + getFullIndex();
	}

	/**
	 * Condition reads its own Value child, while While and Case read Condition/Value; every other
	 * type returns null.
	 */
	public String getConditionBody() {
		String conditionBody = null;

		switch (getOperationNodeType()) {
		case Condition: {
			conditionBody = getElement().element("Value").getText();
			break;
		}
		case While:
		case Case: {
			conditionBody = getElement().element("Condition").element("Value").getText();
			break;
		}
		default:
			break;
		}

		return conditionBody;
	}

	/**
	 * Only Condition blocks are changed: the old Value element is removed and a new one is added
	 * holding the text as CDATA. Other types ignore the call.
	 */
	public void setConditionBody(String scriptBody) {
		switch (getOperationNodeType()) {
		case Condition: {
			getElement().remove(getElement().element("Value"));
			getElement().addElement("Value").addCDATA(scriptBody);

			break;
		}
		default:
			break;
		}
	}

	/**
	 * The order follows the Activities element in the XML, not the map. Only the operation root
	 * leaves out its internal start and end points.
	 */
	public List<OperationNode> getSubOperationNodes() {
		boolean isOperation = this instanceof OperationRule;

		List<OperationNode> list = new LinkedList<OperationNode>();
		if (!isOperation) {
			list.add(this.operationNodes.get(START_INDEX));
		}

		for (Element act : getActivities().elements()) {
			OperationNode operationNode = this.operationNodes.get(act.attributeValue("index"));
			if (null != operationNode) {
				list.add(operationNode);
			}
		}

		if (!isOperation) {
			list.add(this.operationNodes.get(END_INDEX));
		}

		return list;
	}

	/**
	 * Writes a skeleton element for the requested type under Activities. It then gives the element
	 * a unique key from operationRule and an index, wraps it as a node and registers it in this
	 * block.
	 */
	public OperationNode createOperationNode(OperationNodeType operationNodeType, OperationRule operationRule) {
		Element activities = getActivities();
		Element newElement = null;
		switch (operationNodeType) {
		case Condition: {
			newElement = activities.addElement("Condition");
			// New conditions and scripts start with the body "return 0 ;".
			newElement.addElement("Value").addCDATA("return 0 ;");

			break;
		}
		case While: {
			newElement = activities.addElement("While");
			newElement.addAttribute("width", "150");
			newElement.addAttribute("height", "150");
			newElement.addElement("Activities");
			newElement.addElement("Transitions");

			Element groupElement = newElement.addElement("Condition");
			// New loops start with a condition that is always true.
			groupElement.addElement("Value").addCDATA("true");
			groupElement.addElement("JavaExpression").addCDATA("true");

			break;
		}
		case Activity: {
			newElement = activities.addElement("Activity");

			break;
		}
		case Break: {
			newElement = activities.addElement("Break");

			break;
		}
		case Continue: {
			newElement = activities.addElement("Continue");

			break;
		}
		case End: {
			newElement = activities.addElement("End");

			break;
		}
		case FaultHandler: {
			newElement = activities.addElement("FaultHandlers");

			break;
		}
		case ForEach: {
			newElement = activities.addElement("ForEach");
			newElement.addAttribute("width", "150");
			newElement.addAttribute("height", "150");
			newElement.addElement("Activities");
			newElement.addElement("Transitions");

			break;
		}
		case Fork: {
			// A new Fork holds two sub-scopes, indexed "1" and "2", side by side. Transitions run
			// start→1, start→2, 1→end and 2→end, and the two from start carry orders 0 and 1.
			newElement = activities.addElement("Fork");
			newElement.addAttribute("width", "250");
			newElement.addAttribute("height", "250");
			Element groupElement = newElement.addElement("Activities");
			Element subElement = groupElement.addElement("Scope");
			subElement.addAttribute("width", "100");
			subElement.addAttribute("height", "150");
			// Each sub-scope takes a unique key before the outer element does, so with a counter
			// at N the branches get N+1 and N+2 and the Fork gets N+3.
			subElement.addAttribute("uniqueKey", operationRule.getNextUniqueKey());
			subElement.addAttribute("index", "1");
			subElement.addAttribute("desc", "Scope");
			subElement.addAttribute("xPos", "15");
			subElement.addAttribute("yPos", "50");
			subElement.addElement("Activities");
			subElement.addElement("Transitions");
			subElement = groupElement.addElement("Scope");
			subElement.addAttribute("width", "100");
			subElement.addAttribute("height", "150");
			subElement.addAttribute("uniqueKey", operationRule.getNextUniqueKey());
			subElement.addAttribute("index", "2");
			subElement.addAttribute("desc", "Scope");
			subElement.addAttribute("xPos", "130");
			subElement.addAttribute("yPos", "50");
			subElement.addElement("Activities");
			subElement.addElement("Transitions");

			groupElement = newElement.addElement("Transitions");
			subElement = groupElement.addElement("Transition");
			subElement.addAttribute("from", "start");
			subElement.addAttribute("to", "1");
			subElement.addAttribute("order", "0");
			subElement.addAttribute("toTerminal", "top");
			subElement = groupElement.addElement("Transition");
			subElement.addAttribute("from", "start");
			subElement.addAttribute("to", "2");
			subElement.addAttribute("order", "1");
			subElement.addAttribute("toTerminal", "top");
			subElement = groupElement.addElement("Transition");
			subElement.addAttribute("from", "1");
			subElement.addAttribute("to", "end");
			subElement.addAttribute("order", "0");
			subElement.addAttribute("fromTerminal", "bottom");
			subElement = groupElement.addElement("Transition");
			subElement.addAttribute("from", "2");
			subElement.addAttribute("to", "end");
			subElement.addAttribute("order", "0");
			subElement.addAttribute("fromTerminal", "bottom");

			break;
		}
		case InvokeActivity: {
			newElement = activities.addElement("InvokeActivity");

			break;
		}
		case InvokeOperation: {
			newElement = activities.addElement("InvokeOperation");

			break;
		}
		case Operation: {
			newElement = activities.addElement("Operation");

			break;
		}
		case Query: {
			newElement = activities.addElement("Query");

			break;
		}
		case Response: {
			newElement = activities.addElement("Response");

			break;
		}
		case ReThrow: {
			newElement = activities.addElement("ReThrow");

			break;
		}
		case Scope: {
			newElement = activities.addElement("Scope");
			newElement.addAttribute("width", "100");
			newElement.addAttribute("height", "150");
			newElement.addElement("Activities");
			newElement.addElement("Transitions");

			break;
		}
		case Script: {
			newElement = activities.addElement("Script");
			newElement.addElement("Value").addCDATA("return 0 ;");

			break;
		}
		case Service: {
			newElement = activities.addElement("Service");

			break;
		}
		case Switch: {
			// A new Switch holds a Case with index "1" and an always-true condition, plus a
			// Default with index "2". They are wired to start and end the same way as a Fork's
			// branches.
			newElement = activities.addElement("Switch");
			newElement.addAttribute("width", "250");
			newElement.addAttribute("height", "250");
			Element groupElement = newElement.addElement("Activities");
			Element subElement = groupElement.addElement("Case");
			subElement.addAttribute("width", "100");
			subElement.addAttribute("height", "150");
			subElement.addAttribute("uniqueKey", operationRule.getNextUniqueKey());
			subElement.addAttribute("index", "1");
			subElement.addAttribute("desc", "Case");
			subElement.addAttribute("xPos", "15");
			subElement.addAttribute("yPos", "50");
			subElement.addElement("Activities");
			subElement.addElement("Transitions");
			// From here subElement points at the Case's Condition child, until it is reassigned to
			// the Default element.
			subElement = subElement.addElement("Condition");
			subElement.addElement("Value").addCDATA("true");
			subElement.addElement("JavaExpression").addCDATA("true");
			subElement = groupElement.addElement("Default");
			subElement.addAttribute("width", "100");
			subElement.addAttribute("height", "150");
			subElement.addAttribute("uniqueKey", operationRule.getNextUniqueKey());
			subElement.addAttribute("index", "2");
			subElement.addAttribute("desc", "Default");
			subElement.addAttribute("xPos", "130");
			subElement.addAttribute("yPos", "50");
			subElement.addElement("Activities");
			subElement.addElement("Transitions");

			groupElement = newElement.addElement("Transitions");
			subElement = groupElement.addElement("Transition");
			subElement.addAttribute("from", "start");
			subElement.addAttribute("to", "1");
			subElement.addAttribute("order", "0");
			subElement.addAttribute("toTerminal", "top");
			subElement = groupElement.addElement("Transition");
			subElement.addAttribute("from", "start");
			subElement.addAttribute("to", "2");
			subElement.addAttribute("order", "1");
			subElement.addAttribute("toTerminal", "top");
			subElement = groupElement.addElement("Transition");
			subElement.addAttribute("from", "1");
			subElement.addAttribute("to", "end");
			subElement.addAttribute("order", "0");
			subElement.addAttribute("fromTerminal", "bottom");
			subElement = groupElement.addElement("Transition");
			subElement.addAttribute("from", "2");
			subElement.addAttribute("to", "end");
			subElement.addAttribute("order", "0");
			subElement.addAttribute("fromTerminal", "bottom");

			break;
		}
		case Throw: {
			newElement = activities.addElement("Throw");

			break;
		}
		default:
			break;
		}

		newElement.addAttribute("uniqueKey", operationRule.getNextUniqueKey());

		// A fault handler always gets the fixed key "faultHandlers" in the map, so a second one
		// replaces the first there; every other type takes the next number.
		if (OperationNodeType.FaultHandler == operationNodeType) {
			newElement.addAttribute("index", "faultHandlers");
		} else {
			newElement.addAttribute("index", Integer.toString(getNextIndex()));
		}

		// The new node is created without transition targets because nothing is connected to it
		// yet.
		OperationNode operationNode = createOperationNode(getFullIndex(), newElement, null);
		this.operationNodes.put(operationNode.getIndex(), operationNode);

		return operationNode;
	}

	/**
	 * The node is renumbered with this block's next index before its element goes under
	 * Activities, so its key cannot collide with an existing child.
	 */
	public void addOperationNode(OperationNode operationNode) {
		operationNode.setIndex(getNextIndex());
		getActivities().add(operationNode.getElement());
		this.operationNodes.put(operationNode.getIndex(), operationNode);
	}

	public void removeOperationNode(OperationNode operationNode) {
		// The node removed is the one stored under that index; if nothing is stored there, the
		// transitions and the XML are left alone.
		operationNode = this.operationNodes.remove(operationNode.getIndex());
		if (null != operationNode) {
			// The transitions are copied into arrays first, so the loops are not disturbed if
			// disconnect changes the node's lists.
			for (Transition transition : operationNode.getSourceTransitions().toArray(new Transition[operationNode.getSourceTransitions().size()])) {
				transition.disconnect();
			}
			for (Transition transition : operationNode.getTargetTransitions().toArray(new Transition[operationNode.getTargetTransitions().size()])) {
				transition.disconnect();
			}
			operationNode.getElement().getParent().remove(operationNode.getElement());
		}
	}

	/**
	 * Order follows HashMap iteration and so is unspecified. The result includes the internal
	 * start and end points of every nested block, and each Switch or Fork branch appears before
	 * its contents.
	 */
	public List<OperationNode> getAllOperationNodes() {
		LinkedList<OperationNode> list = new LinkedList<OperationNode>();

		for (OperationNode transitionItem : this.operationNodes.values()) {
			list.add(transitionItem);

			switch (transitionItem.getOperationNodeType()) {
			case While:
			case ForEach:
			case Scope: {
				list.addAll(((Scope) transitionItem).getAllOperationNodes());

				break;
			}
			case Fork:
			case Switch: {
				for (Scope caseBlock : ((Switch) transitionItem).scopes) {
					list.add(caseBlock);
					list.addAll(caseBlock.getAllOperationNodes());
				}

				break;
			}
			default:
				break;
			}
		}

		return list;
	}

	/**
	 * Returns the first target of the transitions from "start", or null when there are none.
	 */
	protected String findStartIndex() {
		String[] trans = this.transitions.get(START_INDEX);
		return (null != trans && 1 <= trans.length) ? trans[0] : null;
	}

	/**
	 * Synchronized so that concurrent additions each get a distinct index.
	 */
	protected synchronized int getNextIndex() {
		return ++lastIndex;
	}
}
