/*
 * Base for the log handlers: publish drops records below the handler's level, then runs the
 * subclass's doPublish under one fair lock so writes never interleave. The property constructor
 * instantiates the class named by handler.<name>.formatter and reads handler.<name>.level,
 * defaulting to ALL.
 */
package com.quaredex.igate.util.logging;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.springframework.core.env.PropertyResolver;
import org.springframework.core.env.PropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.util.ClassUtils;

public abstract class IGateHandler {

	protected final String name;
	protected Formatter formatter;
	protected Level level;

	private ReentrantLock lock = new ReentrantLock(true);

	protected IGateHandler(String name, PropertySources propertySources) throws Exception {
		PropertyResolver propertyResolver = new PropertySourcesPropertyResolver(propertySources);

		this.name = name;
		this.formatter = (Formatter) ClassUtils.forName(propertyResolver.getRequiredProperty("handler." + name + ".formatter"), null).newInstance();
		this.level = LogManager.toLevel(propertyResolver.getProperty("handler." + name + ".level", "ALL"));

		// An unrecognised level text leaves null here; falling back to ALL lets every record
		// through.
		if (null == level) {
			level = Level.ALL;
		}
	}

	protected IGateHandler(String name, Formatter formatter) {
		this.name = name;
		this.formatter = formatter;
		this.level = Level.ALL;
	}

	public String getName() {
		return name;
	}

	public final void publish(final LogRecord record) {
		// Compares numeric levels: with INFO (800) set, FINE (500) is skipped and SEVERE (1000) is
		// written.
		if (this.level.intValue() <= record.getLevel().intValue()) {
			lock.lock();

			try {
				doPublish(record);

			} finally {
				lock.unlock();
			}
		}
	}

	protected abstract void doPublish(LogRecord record);
}
