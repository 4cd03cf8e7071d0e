/*
 * Script node of type Condition that records its enclosing container as a Scope.
 */
package com.quaredex.igate.rule.operation;

import org.dom4j.Element;

public class Condition extends Script {
    public enum ConditionItemType { When, Others }
    
    final Scope scope;
    
    public Condition(Transitions parent, String parentIndex, Element activity, String[] nexts) {
        super(parentIndex, activity, nexts, OperationNodeType.Condition);
        // Class.cast throws ClassCastException unless parent is a Scope or null.
        this.scope = Scope.class.cast(parent);
    }

    public Scope getScope() {
        return scope;
    }
    
}
