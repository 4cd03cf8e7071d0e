/*
 * Builds each JMX ObjectName from the bean key alone, under the igate domain.
 */
package com.quaredex.igate.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.jmx.export.naming.ObjectNamingStrategy;
import org.springframework.jmx.support.ObjectNameManager;

/**
 * MBean의 이름을 직접 설정한다.
 * 
 */
public class NamingStrategy implements ObjectNamingStrategy {

	@Override
	public ObjectName getObjectName(Object managedBean, String beanKey) throws MalformedObjectNameException {
		// A bean key of job gives igate:name=job; a key that is not valid in an ObjectName throws
		// MalformedObjectNameException.
		return ObjectNameManager.getInstance("igate:name=" + beanKey);
	}

}
