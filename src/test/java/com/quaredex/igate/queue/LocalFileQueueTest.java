package com.quaredex.igate.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.Licence;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.notice.INotice;
import com.quaredex.igate.repository.RepositoryMappingTest;
import com.quaredex.igate.repository.log.SafMessage;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterProperty;
import com.quaredex.igate.repository.meta.AdapterPropertyPK;
import com.quaredex.igate.repository.meta.Instance;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The local file queue: delivery order across a restart, and retries ending in a SAF message.
 */
class LocalFileQueueTest {
	/** Data of the events delivered, and of every attempt. */
	static final List<Object> delivered = Collections.synchronizedList(new ArrayList<>()), attempts = Collections.synchronizedList(new ArrayList<>());

	static volatile boolean failing;

	/** Stands in for the adapter's event operations. */
	static class Adapters extends AdapterManagerBean {
		@Override
		protected boolean doEvent(AdapterParameter parameter) throws IGateException {
			if ("queue.expired".equals(parameter.getAdapterEvent()))
				return false;
			attempts.add(parameter.getRequestData());
			if (failing)
				throw new IGateException("EGCM0000", "refused");
			delivered.add(parameter.getRequestData());
			return true;
		}
	}

	@Test
	void messagesComeOutInOrderAfterARestart(@TempDir Path home) throws Exception {
		try (AnnotationConfigApplicationContext context = context(home)) {
			LocalFileQueue queue = new LocalFileQueue(context, adapter());
			for (int i = 0; 3 > i; i++)
				queue.push(parameter("m" + i), 0);

			queue = new LocalFileQueue(context, adapter());
			queue.push(parameter("m3"), 0);
			queue.start();
			try {
				waitFor(() -> 4 == delivered.size());
				assertEquals(List.of("m0", "m1", "m2", "m3"), delivered);
			} finally {
				queue.stop();
			}
		}
	}

	@Test
	void aFailedDeliveryIsRetriedThenKeptAsSafMessage(@TempDir Path home) throws Exception {
		HibernateTemplate template = RepositoryMappingTest.template();
		TransactionTemplate tx = RepositoryMappingTest.transactionTemplate();
		DetachedCriteria saved = DetachedCriteria.forClass(SafMessage.class).add(Restrictions.eq("pk.adapterId", "TEST.QUEUE"));
		failing = true;
		try (AnnotationConfigApplicationContext context = context(home)) {
			LocalFileQueue queue = new LocalFileQueue(context, adapter("queue.retry.count=1", "queue.retry.interval=100"));
			queue.push(parameter("saf"), 0);
			queue.start();
			try {
				waitFor(() -> !tx.execute(s -> template.findByCriteria(saved)).isEmpty());
				assertEquals(List.of("saf", "saf"), attempts);
				assertEquals(Character.valueOf('E'), tx.execute(s -> ((SafMessage) template.findByCriteria(saved).get(0)).getSafStatus()));
				waitFor(() -> 0 == queue.getMessageCount());
			} finally {
				queue.stop();
			}
		} finally {
			failing = false;
			tx.execute(s -> {
				template.deleteAll(template.findByCriteria(saved));
				return null;
			});
		}
	}

	static AdapterParameter parameter(String data) {
		AdapterParameter parameter = new AdapterParameter();
		parameter.setAdapterId("TEST.QUEUE");
		parameter.setAdapterEvent("test.write");
		parameter.setRequestData(data);
		return parameter;
	}

	static Adapter adapter(String... properties) {
		Adapter adapter = new Adapter();
		adapter.setAdapterId("TEST.QUEUE");
		adapter.setQueueMode('F');
		Map<AdapterPropertyPK, AdapterProperty> map = new HashMap<>();
		for (String property : properties) {
			AdapterProperty value = new AdapterProperty();
			value.setPropertyValue(property.split("=")[1]);
			map.put(new AdapterPropertyPK("TEST.QUEUE", property.split("=")[0]), value);
		}
		adapter.setAdapterProperty(map);
		return adapter;
	}

	/**
	 * The beans a queue looks up, over the igate database, with an instance licensed for local queues
	 * (DESIGN.md).
	 */
	@SuppressWarnings("unchecked")
	static AnnotationConfigApplicationContext context(Path home) throws Exception {
		System.setProperty("igate.queue.local", home.resolve("local").toString());
		System.setProperty("igate.queue.home", home.resolve("saf").toString());
		Instance instance = new Instance();
		instance.setInstanceId("TEST");
		IGateInstance iGateInstance = new IGateInstance();
		field(IGateInstance.class, "instance").set(iGateInstance, instance);
		Licence.grant(iGateInstance, "com.quaredex.igate.queue.LocalQueue");
		field(AdapterManagerBean.class, "SINGLETON").set(null, new Adapters());
		delivered.clear();
		attempts.clear();

		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getBeanFactory().registerSingleton("metaTemplate", new HibernateTemplate() {
			@Override
			public <T> List<T> loadAll(Class<T> entityClass) {
				return new ArrayList<>();
			}
		});
		for (String name : new String[] { "logTemplate", "logBatchTemplate" })
			context.getBeanFactory().registerSingleton(name, RepositoryMappingTest.template());
		for (String name : new String[] { "logTransactionTemplate", "logBatchTransactionTemplate" })
			context.getBeanFactory().registerSingleton(name, RepositoryMappingTest.transactionTemplate());
		context.getBeanFactory().registerSingleton("iGateInstance", iGateInstance);
		context.getBeanFactory().registerSingleton("notice", new INotice<String>() {
			public void add(String key) {
			}

			public Object wait(String key, long timeout) {
				return null;
			}

			public boolean notice(String key, Object value) {
				return false;
			}

			public void remove(String key) {
			}
		});
		context.register(TransactionContextBean.class, QueueExceptionHandler.class);
		context.refresh();
		TransactionContextBean.getInstance().initVariables();
		return context;
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000L; !condition.getAsBoolean(); Thread.sleep(50L))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}
}
