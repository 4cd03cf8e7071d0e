/*
 * Activity node that keeps its id in the element's id attribute; the constructor caches that value
 * in the id field.
 */
package com.quaredex.igate.rule.operation;

import org.dom4j.Element;

public class ActivityInstance extends ParameteredActivity {
    protected final String id;

    public ActivityInstance(String parentIndex, Element activity, String[] nexts, OperationNodeType operationNodeType) {
	super(parentIndex, activity, nexts, operationNodeType);
	this.id = getId();
    }

    public String getId() {
	return getElement().attributeValue(XML_ATTRIBUTE_ID);
    }

    /**
     * Changes the attribute only; the final id field keeps the value read at construction.
     */
    public void setId(String id) {
	getElement().addAttribute(XML_ATTRIBUTE_ID, id);
    }
}
