/*
 * Marks nodes that carry a parameter list; getParameterName builds names such as "_Parameter_" +
 * full index + "_2" for position 2.
 */
package com.quaredex.igate.rule.operation;

import java.util.List;

public interface Parametered extends OperationNode {
	static public final String XML_ELEMENT_PARAMETER = "Parameter";
	static public final String XML_NAME_DYNAMIC = "dynamic";

	List<ActivityParameter> getActivityParameters();

	void addParameter(String type, String desc);

	default String getParameterName(int index) {
		return "_Parameter_" + getFullIndex() + "_" + index;
	}
}
