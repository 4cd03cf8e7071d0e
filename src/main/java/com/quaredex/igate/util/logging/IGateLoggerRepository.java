/*
 * Logger hierarchy whose root is an IGateRootLogger and whose getLogger(String) creates
 * IGateLogger instances through iGateFactory instead of the default factory.
 */
package com.quaredex.igate.util.logging;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class IGateLoggerRepository extends Hierarchy {

	protected final LoggerFactory iGateFactory = new LoggerFactory() {
		public Logger makeNewLoggerInstance(String name) {
			return new IGateLogger(name);
		}
	};

	public IGateLoggerRepository() {
		super(new IGateRootLogger());
	}

	public Logger getLogger(String name) {
		return getLogger(name, iGateFactory);
	}

}
