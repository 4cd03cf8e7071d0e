/*
 * Callback run once per instance against that instance's MBean proxy, returning a string response.
 */
package com.quaredex.igate.imanager.jmx;

@FunctionalInterface
public interface JmxBatchExecute {

	String execute(String instanceId, Object mbean) throws Throwable;
}
