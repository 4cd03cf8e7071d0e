package com.quaredex.igate.context;

import java.lang.reflect.Field;
import java.util.Set;

import org.springframework.beans.factory.support.MergedBeanDefinitionPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.PriorityOrdered;

/**
 * Tests begin behind the licence check (DESIGN.md): by the test's own call, an IGateInstance is put into the
 * state that a valid licence gives. As a bean post-processor of a real context, it does so for the
 * `iGateInstance` bean: its instance row is loaded as at a start, and the licence file is not read.
 */
public class Licence implements MergedBeanDefinitionPostProcessor, PriorityOrdered {

	/** Every module the code checks but the cluster's, which a test that forms a cluster grants itself. */
	public static final String[] MODULES = { "com.quaredex.igate.connector.Http", "com.quaredex.igate.queue.LocalQueue", "com.quaredex.igate.queue.ClusteredQueue",
			"com.quaredex.igate.connector.Tuxedo", "com.quaredex.igate.connector.Tmax", "com.quaredex.igate.connector.Sap",
			"com.quaredex.igate.connector.GenericSocket", "com.quaredex.igate.connector.File", "com.quaredex.igate.connector.DataBase",
			"com.quaredex.igate.session.GenericSessionPool", "com.quaredex.igate.mapping.Operator", "com.quaredex.igate.mapping.Function",
			"com.quaredex.igate.mapping.ExpressionCache", "com.quaredex.igate.connector.WebSocket", "com.quaredex.igate.connector.X25" };

	private final String[] modules;

	/**
	 * This grants only MODULES.
	 */
	public Licence() {
		this(new String[0]);
	}

	/**
	 * The post-processor that grants MODULES and these.
	 */
	public Licence(String... modules) {
		// MODULES come first, then the given modules.
		this.modules = org.apache.commons.lang3.ArrayUtils.addAll(MODULES, modules);
	}

	/**
	 * Gives the instance an expiration far ahead and the modules, and makes it the singleton.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IGateInstance> T grant(T iGateInstance, String... modules) throws ReflectiveOperationException {
		// Long.MAX_VALUE, so the expiration is never reached.
		field("expiration").set(iGateInstance, Long.MAX_VALUE);
		((Set<String>) field("modules").get(iGateInstance)).addAll(Set.of(modules));
		field("SINGLETON").set(null, iGateInstance);
		return iGateInstance;
	}

	/**
	 * The fields are looked up on IGateInstance itself, so grant works for a subclass too.
	 * setAccessible lets this code read and set them whatever their access.
	 */
	private static Field field(String name) throws NoSuchFieldException {
		Field field = IGateInstance.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Override
	public void postProcessMergedBeanDefinition(RootBeanDefinition beanDefinition, Class<?> beanType, String beanName) {
		// The licence check (initialize) is left to this post-processor instead of @PostConstruct.
		if (IGateInstance.class.isAssignableFrom(beanType))
			beanDefinition.registerExternallyManagedInitMethod("initialize");
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) {
		if (bean instanceof IGateInstance) {
			try {
				((IGateInstance) bean).load();
				return grant((IGateInstance) bean, modules);
			} catch (ReflectiveOperationException e) {
				// The interface method cannot throw ReflectiveOperationException, so it is wrapped
				// and the bean's creation fails.
				throw new IllegalStateException(e);
			}
		}
		return bean;
	}

	@Override
	public int getOrder() {
		// This puts it first among the ordered post-processors when it is registered as a bean.
		return HIGHEST_PRECEDENCE;
	}
}
