package com.quaredex.igate.debug.context;

import java.util.Hashtable;

import org.springframework.mock.jndi.SimpleNamingContext;

/**
 * In-memory JNDI context of the local debug environment, shared by every InitialContext that
 * DebugInitialContextFactoryImpl hands out, so the data sources bound by DebugDataSource are found
 * by the lookups.
 */
@SuppressWarnings("deprecation")
public class DebugInitialContext extends SimpleNamingContext {

	@SuppressWarnings("unchecked")
	public DebugInitialContext(Hashtable<?, ?> environment) {
		// Each instance gets its own new, empty binding table, and the unchecked cast assumes the
		// environment has String keys.
		super("", new Hashtable<>(), (Hashtable<String, Object>) environment);
	}
}
