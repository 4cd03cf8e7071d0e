/*
 * JMX interface, marked @MBean, for running and interrupting jobs by id; both operations can throw
 * IGateException.
 */
package com.quaredex.igate.job;

import com.quaredex.igate.context.MetaMBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.jmx.MBean;

@MBean
public interface JobManagerMBean extends MetaMBean<String> {
	
	static final String BEAN = "job";
	
	public void execute(String jobId) throws IGateException;
	public void interrupt(String jobId) throws IGateException;
	
}
