/*
 * Shared XML vocabulary and accessors for items of an operation rule: element and attribute names,
 * literal values and predefined parameter and activity ids, plus the description, label and
 * element accessors each item provides. Fields in an interface are implicitly public static final,
 * so implementing classes read these names unqualified, as FaultHandler does with
 * XML_ELEMENT_CATCH.
 */
package com.quaredex.igate.rule.operation;

import org.dom4j.Element;

public interface OperationItem {
    /**
     * Tag names passed to dom4j lookups such as element and elements, which match
     * case-sensitively; a changed value no longer matches existing rule documents.
     */
    static final String XML_ELEMENT_ACTIVITY = "Activity";
    static final String XML_ELEMENT_ACTIVITIES = "Activities";
    static final String XML_ELEMENT_BEND_POINTS = "bendPoints";
    static final String XML_ELEMENT_BREAK = "Break";
    static final String XML_ELEMENT_CASE = "Case";
    static final String XML_ELEMENT_CATCH = "Catch";
    static final String XML_ELEMENT_CATCH_ALL = "CatchAll";
    static final String XML_ELEMENT_CONDITION = "Condition";
    static final String XML_ELEMENT_CONSTANT = "Constant";
    static final String XML_ELEMENT_CONTINUE = "Continue";
    static final String XML_ELEMENT_DEFAULT = "Default";
    static final String XML_ELEMENT_END = "End";
    /**
     * The tag value is plural while the constant name is singular.
     */
    static final String XML_ELEMENT_FAULT_HANDLER = "FaultHandlers";
    static final String XML_ELEMENT_FOR_EACH = "ForEach";
    static final String XML_ELEMENT_FORK = "Fork";
    static final String XML_ELEMENT_INVOKE_ACTIVITY = "InvokeActivity";
    static final String XML_ELEMENT_INVOKE_OPERATION = "InvokeOperation";
    static final String XML_ELEMENT_JAVA = "JavaExpression";
    static final String XML_ELEMENT_OPERATION = "Operation";
    static final String XML_ELEMENT_QUERY = "Query";
    static final String XML_ELEMENT_RESPONSE = "Response";
    static final String XML_ELEMENT_RETHROW = "ReThrow";
    static final String XML_ELEMENT_SCOPE = "Scope";
    static final String XML_ELEMENT_SCRIPT = "Script";
    static final String XML_ELEMENT_SERVICE = "Service";
    static final String XML_ELEMENT_START = "Start";
    static final String XML_ELEMENT_SWITCH = "Switch";
    static final String XML_ELEMENT_THROW = "Throw";
    static final String XML_ELEMENT_TRANSITION = "Transition";
    static final String XML_ELEMENT_TRANSITIONS = "Transitions";
    static final String XML_ELEMENT_TRANSITION_BENDPOINT = "TransitionBendPoint";
    static final String XML_ELEMENT_VALUE = "Value";
    static final String XML_ELEMENT_VARIABLES = "Variables";
    static final String XML_ELEMENT_VARIABLE = "Variable";
    static final String XML_ELEMENT_WHILE = "While";

    /**
     * Attribute names; Node, FaultHandler, ActivityParameter and Fork read and write through
     * these, so changing a value changes what they find in stored XML.
     */
    static final String XML_ATTRIBUTE_CAN_EIDT = "canEdit";
    static final String XML_ATTRIBUTE_DESC = "desc";
    static final String XML_ATTRIBUTE_FAULT_NAME = "faultName";
    static final String XML_ATTRIBUTE_FIRST_HEIGHT = "first-height";
    static final String XML_ATTRIBUTE_FIRST_WIDTH = "first-width";
    static final String XML_ATTRIBUTE_FROM = "from";
    static final String XML_ATTRIBUTE_FROM_TERMINAL = "fromTerminal";
    static final String XML_ATTRIBUTE_HEIGHT = "height";
    static final String XML_ATTRIBUTE_ID = "id";
    static final String XML_ATTRIBUTE_INDEX = "index";
    static final String XML_ATTRIBUTE_IS_PARAMETER = "isParameter";
    static final String XML_ATTRIBUTE_NAME = "name";
    static final String XML_ATTRIBUTE_ORDER = "order";
    static final String XML_ATTRIBUTE_RECORD_ID = "recordId";
    static final String XML_ATTRIBUTE_SECOND_WIDTH = "second-width";
    static final String XML_ATTRIBUTE_SECOND_HEIGHT = "second-height";
    static final String XML_ATTRIBUTE_SEQUENCE = "sequence";
    static final String XML_ATTRIBUTE_TARGET = "target";
    static final String XML_ATTRIBUTE_TO = "to";
    static final String XML_ATTRIBUTE_TO_TERMINAL = "toTerminal";
    static final String XML_ATTRIBUTE_TYPE = "type";
    static final String XML_ATTRIBUTE_UNIQUE_KEY = "uniqueKey";
    static final String XML_ATTRIBUTE_WIDTH = "width";
    /**
     * Positions are stored as xPos and yPos and parsed as int by Node.getX and getY.
     */
    static final String XML_ATTRIBUTE_X = "xPos";
    static final String XML_ATTRIBUTE_Y = "yPos";
    static final String XML_ATTRIBUTE_SERVICE_ID = "serviceId";
    static final String XML_ATTRIBUTE_THREADPOOL = "threadPool";
    static final String XML_ATTRIBUTE_TIMEOUT = "timeout";

    /**
     * Boolean attribute values are stored as these lowercase strings.
     */
    static final String XML_VALUE_TRUE = "true";
    static final String XML_VALUE_FALSE = "false";

    /**
     * Names of predefined parameters, grouped by the JOP, AOP and SOP prefixes.
     */
    static final String XML_JOP_PARAM_NAME_JOBID = "jobID";
    static final String XML_JOP_PARAM_NAME_SCHEDULED_FIRE_TIME = "scheduledFireTime";

    static final String XML_AOP_PARAM_NAME_ADAPTERPARAMETER = "adapterParameter";

    static final String XML_SOP_PARAM_NAME_RESPONSE_RECORD = "responseRecord";
    static final String XML_SOP_PARAM_NAME_SERVICE = "service";
    static final String XML_SOP_PARAM_NAME_REQUEST_RECORD = "requestRecord";

    static final String XML_SOP_MAPPING_RESPONSE_ACTIVITY_ID = "MappingServiceResponse";
    static final String XML_SOP_MAPPING_HEADER_ACTIVITY_ID = "MappingServiceHeader";

    static final int XML_SOP_MAPPING_REQUEST_SERVICE_ID_INDEX = 1;
    static final int XML_SOP_MAPPING_REQUEST_MAPPING_ID_INDEX = 2;
    static final int XML_SOP_MAPPING_RESPONSE_MAPPING_ID_INDEX = 1;

    /**
     * Implementations differ on a missing desc: Node returns an empty string, while
     * ActivityParameter returns null from dom4j's attributeValue.
     */
    String getDesc();

    void setDesc(String desc);

    /**
     * Node builds desc followed by #index, while ActivityParameter and FaultHandler return the
     * desc alone.
     */
    String getLabel();

    /**
     * The backing element; setters write into it, so changes land in the rule document directly.
     */
    Element getElement();
}
