package com.quaredex.igate.context;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.nio.NioSelectorManager;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterProperty;
import com.quaredex.igate.repository.meta.AdapterPropertyPK;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ConnectorProperty;
import com.quaredex.igate.repository.meta.ConnectorPropertyPK;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.ThreadPool;
import com.quaredex.igate.thread.ThreadPoolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Test fixture for the tests that run connectors and sessions without the runtime context: their meta rows made in
 * memory, a licensed instance (DESIGN.md) and the few beans that connectors and sessions look up.
 */
public final class HandMade {

	private HandMade() {
	}

	/**
	 * A connector's meta row with its properties, given as key and value in turn.
	 */
	public static Connector connector(String id, String... keyValues) {
		Connector meta = new Connector();
		meta.setConnectorId(id);
		Map<ConnectorPropertyPK, ConnectorProperty> properties = new HashMap<>();
		// keyValues is read in pairs, key then value. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key. No pairs gives an empty property map.
		for (int i = 0; i < keyValues.length; i += 2) {
			ConnectorProperty property = new ConnectorProperty();
			property.setPropertyValue(keyValues[i + 1]);
			properties.put(new ConnectorPropertyPK(id, keyValues[i]), property);
		}
		meta.setConnectorProperty(properties);
		return meta;
	}

	/**
	 * An adapter's meta row with its properties, each "key=value".
	 */
	public static Adapter adapter(String id, String... properties) {
		Adapter adapter = new Adapter();
		adapter.setAdapterId(id);
		Map<AdapterPropertyPK, AdapterProperty> map = new HashMap<>();
		for (String property : properties) {
			AdapterProperty value = new AdapterProperty();
			// Only the text between the first and second "=" is kept, so "a=b=c" gives "b". "k="
			// or a string without "=" throws ArrayIndexOutOfBoundsException, since split drops
			// trailing empty strings.
			value.setPropertyValue(property.split("=")[1]);
			map.put(new AdapterPropertyPK(id, property.split("=")[0]), value);
		}
		adapter.setAdapterProperty(map);
		return adapter;
	}

	/**
	 * The instance TEST at 127.0.0.1, licensed for the modules, made the singleton with the adapter manager and a
	 * transaction context.
	 */
	public static IGateInstance instance(AdapterManagerBean adapters, String... modules) throws ReflectiveOperationException {
		Instance instance = new Instance();
		instance.setInstanceId("TEST");
		instance.setInstanceAddress("127.0.0.1");
		instance.setInstanceProperty(new HashMap<>());
		IGateInstance iGateInstance = new IGateInstance();
		// The instance row is set by reflection on the field declared on IGateInstance.
		ReflectionTestUtils.setField(iGateInstance, IGateInstance.class, "instance", instance, null);
		// These static singletons stay set after the test returns. Later tests in the same JVM
		// find this adapter manager and this transaction context until they set their own.
		ReflectionTestUtils.setField(null, AdapterManagerBean.class, "SINGLETON", adapters, null);
		ReflectionTestUtils.setField(null, TransactionContext.class, "SINGLETON", new TransactionContextBean(), null);
		// grant also makes iGateInstance the IGateInstance singleton.
		return Licence.grant(iGateInstance, modules);
	}

	/**
	 * A context, to be refreshed by the caller, with the instance, the thread pools "connector" and "selector" of
	 * threadMax threads and the transaction context variables TID, MID, IID and SID as meta rows, and the beans that
	 * start the thread pools, the selectors and the transaction context.
	 */
	@SuppressWarnings("unchecked")
	public static AnnotationConfigApplicationContext context(IGateInstance iGateInstance, int threadMax) {
		List<Object> rows = new ArrayList<>();
		for (String id : new String[] { "connector", "selector" }) {
			ThreadPool pool = new ThreadPool();
			pool.setThreadPoolId(id);
			pool.setThreadMin(1);
			pool.setThreadMax(threadMax);
			pool.setThreadIdle(60000L);
			pool.setRejectPolicy('A');
			pool.setRejectWarnYn('N');
			rows.add(pool);
		}
		for (String id : new String[] { "TID", "MID", "IID", "SID" }) {
			// This is fully qualified because TransactionContext in this package names the
			// runtime's transaction context, not the meta row.
			com.quaredex.igate.repository.meta.TransactionContext variable = new com.quaredex.igate.repository.meta.TransactionContext();
			variable.setVariableId(id);
			variable.setVariableType(String.class.getName());
			rows.add(variable);
		}

		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Only loadAll is answered. It returns the rows above that are instances of the asked
		// class, in the order they were added, and an empty list for any other class.
		context.getBeanFactory().registerSingleton("metaTemplate", new HibernateTemplate() {
			@Override
			public <T> List<T> loadAll(Class<T> entityClass) {
				List<T> list = new ArrayList<>();
				for (Object row : rows)
					if (entityClass.isInstance(row))
						list.add((T) row);
				return list;
			}
		});
		// These are registered before the caller refreshes, so beans that need the instance or the
		// meta template get these objects by name.
		context.getBeanFactory().registerSingleton("iGateInstance", iGateInstance);
		context.register(Context.class, TransactionContextBean.class, ThreadPoolManager.class, NioSelectorManager.class);
		return context;
	}
}
