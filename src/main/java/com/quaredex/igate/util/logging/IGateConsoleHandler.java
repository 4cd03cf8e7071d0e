/*
 * Prints each record through the inherited formatter to standard output with print, so any line
 * break must come from the formatter; the name-only constructor uses StandardFormatter at level
 * ALL.
 */
package com.quaredex.igate.util.logging;

import java.util.logging.LogRecord;

import org.springframework.core.env.PropertySources;

public class IGateConsoleHandler extends IGateHandler {

	public IGateConsoleHandler(String name) {
		super(name, new StandardFormatter());
	}

	public IGateConsoleHandler(String name, PropertySources propertySources) throws Exception {
		super(name, propertySources);
	}

	@Override
	protected void doPublish(LogRecord record) {
		System.out.print(formatter.format(record));
	}
}
