/*
 * Error codes and message templates for failed table extract, load and update-result operations.
 * In each template, {0} takes the connector and {1} the detail text.
 */
package com.quaredex.igate.session.database;

public interface TableMessage {
	public final String FAIL_EXTRACT = "EGTD0020";
	public final String FAIL_EXTRACT_MESSAGE = "[" + FAIL_EXTRACT + "] [" + FAIL_EXTRACT
			   + "] Fail to ExtractTable on the connector {0} : {1}";

	public final String FAIL_LOAD = "EGTD0021";
	public final String FAIL_LOAD_MESSAGE = "[" + FAIL_LOAD + "] [" + FAIL_LOAD
			   + "] Fail to LoadTable on the connector {0} : {1}";

	public final String FAIL_UPDATE_RESULT = "EGTD0022";
	public final String FAIL_UPDATE_RESULT_MESSAGE = "[" + FAIL_UPDATE_RESULT + "] [" + FAIL_UPDATE_RESULT
			   + "] Fail to UpdateResult on the connector {0} : {1}";
}
