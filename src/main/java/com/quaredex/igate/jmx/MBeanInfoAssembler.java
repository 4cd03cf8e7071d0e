/*
 * Decides which Spring beans are exported over JMX and which of their methods become attributes or
 * operations. includeBean adds every @MBean interface a bean implements to a set that is shared
 * for the whole assembler. The three include checks match methods against that set, so they depend
 * on includeBean having run first.
 */
package com.quaredex.igate.jmx;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.springframework.jmx.export.assembler.AbstractConfigurableMBeanInfoAssembler;
import org.springframework.jmx.export.assembler.AutodetectCapableMBeanInfoAssembler;

public class MBeanInfoAssembler 
	extends AbstractConfigurableMBeanInfoAssembler
	implements AutodetectCapableMBeanInfoAssembler {

	// MBean 인터페이스 저장
	private Set<Class<?>> mbeanInterfaces = new HashSet<>();

	@Override
	protected boolean includeReadAttribute(Method method, String beanKey) {
		return isPublicInInterface(method, beanKey);
	}

	@Override
	protected boolean includeWriteAttribute(Method method, String beanKey) {
		return isPublicInInterface(method, beanKey);
	}

	@Override
	protected boolean includeOperation(Method method, String beanKey) {
		return isPublicInInterface(method, beanKey);
	}

	@Override
	public boolean includeBean(Class<?> beanClass, String beanName) {
		boolean isMbean = false;
		
		for (Class<?> clazz : ClassUtils.getAllInterfaces(beanClass)) {
			if (clazz.isAnnotationPresent(MBean.class)) {
				isMbean = true;
				// Interfaces are never removed, so the set grows over every bean checked.
				mbeanInterfaces.add(clazz);
			}
		}
		
		return isMbean;
	}

	private boolean isPublicInInterface(Method method, String beanKey) {
		// Non-public methods are always excluded.
		if ((method.getModifiers() & Modifier.PUBLIC) > 0) {
			// Matches on name and parameter count only, not on parameter types. For example, a
			// public execute(Integer) would pass because JobManagerMBean declares execute(String).
			return mbeanInterfaces.stream()
					.anyMatch(
							ifc -> Arrays.stream(ifc.getMethods()).anyMatch(
									ifcMethod -> ifcMethod.getName().equals(method.getName()) && 
									ifcMethod.getParameterCount() == method.getParameterCount()));
		}
		
		return false;
	}
	
}
