/*
 * JMX management of activity metadata, plus a command that reloads one activity's classes.
 */
package com.quaredex.igate.rule.activity;

import com.quaredex.igate.context.MetaMBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.jmx.MBean;

@MBean
public interface ActivityManagerMBean extends MetaMBean<String> {

	void loadActivity(String activityId)
	throws IGateException;
}
