/*
 * Hands out one shared DebugInitialContext: the first call builds it from that call's environment,
 * and later calls return the same instance.
 */
package com.quaredex.igate.debug.context;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * 
 * InitialContextFactory 구현.
 * Singleton 타입으로 구현됨.
 * 
 */
public class DebugInitialContextFactoryImpl implements InitialContextFactory {

	protected static volatile Context initialContext = null;

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		if (null == initialContext) {
			synchronized (DebugInitialContextFactoryImpl.class) {
				// Checking again under the lock keeps two racing threads from each building a
				// context.
				if (null == initialContext) {
					initialContext = new DebugInitialContext(environment);
				}
			}
		}
		return initialContext;
	}
}
