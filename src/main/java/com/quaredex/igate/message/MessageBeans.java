/*
 * Spring-managed holder that exposes the injected metadata managers, value caster, activity
 * manager and message builder, and publishes itself through a static field once the container has
 * initialized it. Its two factory methods read a converter class name from an adapter property and
 * build that class reflectively from the adapter and the data to parse. Any failure along that
 * path is reported as IGateException EGCM0077.
 */
package com.quaredex.igate.message;

import com.quaredex.igate.context.Meta;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetailPK;
import com.quaredex.igate.repository.meta.MappingRule;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.ActivityManager;

import java.lang.reflect.InvocationTargetException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.ClassUtils;

public class MessageBeans {
	
	/**
	 * Set only by initialize, so it holds this bean only after the container has finished
	 * injection and run the post-construct step; static readers that come earlier see the default
	 * null.
	 */
	public static MessageBeans SINGLETON;

	@Autowired
	public IValueCaster valueCaster;

	@Autowired
	@Qualifier("record")
	public Meta<String, com.quaredex.igate.repository.meta.Record> recordManager;

	@Autowired
	@Qualifier("mapping")
	public Meta<String, Mapping> mappingManager;

	@Autowired
	@Qualifier("mappingRule")
	public Meta<MappingDetailPK, MappingRule> mappingRuleManager;

	@Autowired
	@Qualifier("interface")
	public Meta<String, com.quaredex.igate.repository.meta.Interface> interfaceManager;

	@Autowired
	@Qualifier("service")
	public Meta<String, Service> serviceManager;

	@Autowired
	@Qualifier("adapter")
	public Meta<String, Adapter> adapterManager;

	@Autowired
	public ActivityManager activityManager;

	@Autowired
	public IMessageBuilder messageBuilder;

	@PostConstruct
	public void initialize() {
		SINGLETON = this;
	}

	/**
	 * The class named by the adapter property "converter.message" must implement MessageConverter
	 * and have a public (Adapter, Object) constructor. Passing a null loader to ClassUtils.forName
	 * uses Spring's default class loader. A missing property, an unknown class, a missing
	 * constructor or a throwing constructor all end in the catch below.
	 */
	public MessageConverter createMessageConverter(Adapter adapter, Object parseData) throws IGateException {
		String messageConverterName = null;
		try {
			messageConverterName = adapter.getProperty("converter.message", null);
			return (MessageConverter) ClassUtils.forName(messageConverterName, null).getConstructor(Adapter.class, Object.class).newInstance(adapter, parseData);
		} catch (Throwable th) {
			// Reflection wraps constructor exceptions in InvocationTargetException, so the cause
			// is unwrapped. An IGateException raised by the converter's own constructor then
			// propagates unchanged, and anything else is wrapped with the adapter id and the class
			// name.
			Throwable t = th instanceof InvocationTargetException ? th.getCause() : th;
			if (t instanceof IGateException)
				throw (IGateException) t;
			throw new IGateException(t, "EGCM0077", "[EGCM0077] Fail to create the message converter {1} of the adapter {0}",
					new Object[] {adapter.getAdapterId(), messageConverterName });
		}
	}

	public MessageConverter createFileProtocolConverter(Adapter adapter, Object parseData) throws IGateException {
		String messageConverterName = null;
		try {
			// Works like createMessageConverter, but the class name comes from
			// "converter.fileProtocol" and failures reuse code EGCM0077.
			messageConverterName = adapter.getProperty("converter.fileProtocol", null);
			return (MessageConverter) ClassUtils.forName(messageConverterName, null).getConstructor(Adapter.class, Object.class)
					.newInstance(adapter, parseData);
		} catch (Throwable th) {
			Throwable t = th instanceof InvocationTargetException ? th.getCause() : th;
			if (t instanceof IGateException)
				throw (IGateException) t;
			throw new IGateException(t, "EGCM0077", "[EGCM0077] Fail to create the message converter {1} of the adapter {0}",
					new Object[] {adapter.getAdapterId(), messageConverterName });
		}
	}

}
