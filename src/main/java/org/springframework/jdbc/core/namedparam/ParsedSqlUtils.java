/*
 * Static helper that returns the named parameter names a ParsedSql holds.
 */
package org.springframework.jdbc.core.namedparam;

import java.util.List;

public class ParsedSqlUtils {

	public static List<String> getParameterNames(ParsedSql parsedSql) {
		return parsedSql.getParameterNames();
	}

}
