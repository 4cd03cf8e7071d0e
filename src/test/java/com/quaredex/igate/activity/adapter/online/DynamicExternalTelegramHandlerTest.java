/*
 * Tests that a response telegram recovers the transaction context its request stored. The test
 * builds a Spring context with stub beans and sets a TID. It stores the request's context under
 * its pair key, reinitialises the variables, then analyzes the response. It checks that the event
 * is response.read and that the TID is back. Static helpers build the adapter, the telegrams and
 * the Spring context.
 */
package com.quaredex.igate.activity.adapter.online;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.cluster.ClusteredMapBean;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.HandMade;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.ServiceRecognize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.orm.hibernate5.HibernateTemplate;

/**
 * A response telegram on the inbound side finds the context its request stored in requestMap.
 */
class DynamicExternalTelegramHandlerTest {

	@Test
	void pairsResponseWithItsRequestThroughRequestMap() throws Exception {
		// The try-with-resources closes the Spring context and its stub beans when the test ends.
		try (AnnotationConfigApplicationContext context = context()) {
			// Fields are cut by fixed offsets. In 0200TX0001 the message type is characters 0-4,
			// 0200, and the transaction is 4-10, TX0001. The response code at 10-12 exists only in
			// the response telegram, 00 in 0210TX000100.
			Adapter adapter = adapter("online.message.offset=0", "online.message.length=4", "online.transaction.offset=4",
					"online.transaction.length=6", "online.response.offset=10", "online.response.length=2",
					"online.normal.request=0200", "online.normal.response=0210");
			DynamicExternalTelegramHandler handler = new DynamicExternalTelegramHandler(new Activity("KftcHandler"));
			TransactionContextBean transactionContext = TransactionContextBean.getInstance();

			transactionContext.initVariables();
			transactionContext.setValue("TID", "T-0001");
			AdapterParameter request = telegram(adapter, "0200TX0001");
			handler.updateRequestContext(request);
			// The context is stored under the request-side pair key; the response below carries
			// the same transaction field, TX0001.
			handler.putRequestContext(request, handler.getPairKey(request, true));

			// Reinitialising the variables before the response means the TID asserted below can
			// only come from what the request stored.
			transactionContext.initVariables();
			AdapterParameter response = telegram(adapter, "0210TX000100");
			handler.analyze(response);
			assertEquals("response.read", response.getAdapterEvent());
			assertEquals("T-0001", TransactionContext.getValue("TID", (String) null));
		}
	}

	static AdapterParameter telegram(Adapter adapter, String data) {
		AdapterParameter parameter = new AdapterParameter();
		parameter.setAdapter(adapter);
		parameter.setAdapterId(adapter.getAdapterId());
		// US-ASCII matches the charset set on the adapter, so each character is one byte and the
		// offsets count characters.
		parameter.setRequestData(data.getBytes(StandardCharsets.US_ASCII));
		return parameter;
	}

	static Adapter adapter(String... properties) {
		Adapter adapter = HandMade.adapter("KFTC", properties);
		adapter.setCharset("US-ASCII");
		return adapter;
	}

	/**
	 * The beans a telegram handler looks up, with the program's TransactionContextBean over four
	 * String context variables.
	 */
	static AnnotationConfigApplicationContext context() throws Exception {
		// Four String variable definitions that the stub template returns to whatever loads
		// entities.
		List<com.quaredex.igate.repository.meta.TransactionContext> variables = new ArrayList<>();
		for (String id : new String[] { "TID", "MID", "IID", "SID" }) {
			com.quaredex.igate.repository.meta.TransactionContext variable = new com.quaredex.igate.repository.meta.TransactionContext();
			variable.setVariableId(id);
			variable.setVariableType(String.class.getName());
			variables.add(variable);
		}
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getBeanFactory().registerSingleton("metaTemplate", new HibernateTemplate() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> List<T> loadAll(Class<T> entityClass) {
				// The entity class is ignored, so every loadAll call returns the same four
				// definitions.
				return (List<T>) variables;
			}
		});
		context.getBeanFactory().registerSingleton("iGateInstance", new IGateInstance());
		context.getBeanFactory().registerSingleton("serviceRecognize", new MetaManager<>(ServiceRecognize.class));
		context.getBeanFactory().registerSingleton("interfaceRecognize", new MetaManager<>(InterfaceRecognize.class));
		context.getBeanFactory().registerSingleton("requestMap", new ClusteredMapBean<String, Object>());
		// The stub singletons are registered first, so refresh can create Context and
		// TransactionContextBean while those beans already exist by name.
		context.register(Context.class, TransactionContextBean.class);
		context.refresh();
		return context;
	}
}
