/*
 * Contract for every executable activity: its identity, description, singleton flag and execution.
 */
package com.quaredex.igate.rule.activity;

public interface Activity {

	boolean isSingleton();

	String getId();

	String getDesc();

	int execute(Object... params)
	throws Exception;
}
