package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

import com.quaredex.igate.util.logging.IGateLoggerFactory;

/**
 * The slf4j 1.7 binding: every slf4j (and, through jcl-over-slf4j, commons-logging) logger is an
 * IGateLogger of IGateLoggerFactory.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

	/**
	 * Created at class load; the slf4j 1.7 LoggerFactory looks this class up by name and calls
	 * getSingleton.
	 */
	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	/** The slf4j version this binding is written for. */
	public static String REQUESTED_API_VERSION = "1.7.36";

	public static StaticLoggerBinder getSingleton() {
		return SINGLETON;
	}

	@Override
	public ILoggerFactory getLoggerFactory() {
		// Every slf4j logger therefore comes from the same IGateLoggerFactory instance.
		return IGateLoggerFactory.getSingleton();
	}

	@Override
	public String getLoggerFactoryClassStr() {
		return IGateLoggerFactory.class.getName();
	}
}
