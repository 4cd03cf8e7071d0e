package com.quaredex.igate.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.imanager.operation.OperationService;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.rule.operation.OperationRule;
import com.quaredex.igate.util.logging.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.dom4j.io.SAXReader;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.validation.MapBindingResult;

/**
 * Test fixture: the real runtime context (spring/iGate-context.xml) of one 'T' instance row, behind the licence
 * ({@link Licence}), with the start's logging. igate.home is a fresh folder unless the test set one.
 */
public final class Runtime {

	private Runtime() {
	}

	/**
	 * Starts the runtime as instance igate.name = instanceId, licensed for Licence.MODULES and the given modules; the
	 * caller closes it.
	 */
	public static GenericXmlApplicationContext start(String instanceId, String... modules) throws IOException {
		// The property stays for the JVM, so later starts reuse the first folder and its files.
		if (null == System.getProperty("igate.home"))
			System.setProperty("igate.home", Files.createTempDirectory("igate").toString());
		System.setProperty("igate.name", instanceId);
		// The logging that the start configures first, in the log folder of home/bin/iGate.properties
		if (null == System.getProperty("igate.log.dir"))
			System.setProperty("igate.log.dir", System.getProperty("igate.home") + "/log");
		// Logging is configured before the context loads, so the beans log to this folder from
		// their first line.
		LogManager.configure();
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		context.load("classpath:spring/iGate-context.xml");
		// The post-processor is added before refresh, so the iGateInstance bean is granted as it
		// is created.
		context.getBeanFactory().addBeanPostProcessor(new Licence(modules));
		context.refresh();
		return context;
	}

	/**
	 * Stores, as storeOperation, an operation of one Script node (Java over the variable param, an AdapterParameter)
	 * after its start.
	 */
	public static void storeScript(JdbcTemplate jdbc, String id, String script) throws Exception {
		// The script goes into the XML as it is, so a "<" or "&" in it must be written as an XML
		// entity. The operation has one variable, param, and runs Start, then the script, then
		// ends.
		storeOperation(jdbc, id, ("<Operation><Variables><Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/></Variables><Activities><Start index=\"0\">"
				+ "<Parameter from=\"Variable\"><Value>param</Value></Parameter></Start><Script index=\"1\"><Value>" + script + "</Value></Script></Activities><Transitions>"
				+ "<Transition from=\"0\" to=\"1\" order=\"0\"/><Transition from=\"1\" to=\"end\" order=\"0\"/></Transitions></Operation>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Compiles an operation's rule into its class as iManager's OperationService does, and stores both.
	 */
	public static void storeOperation(JdbcTemplate jdbc, String id, byte[] xml) throws Exception {
		Operation operation = new Operation();
		operation.setOperationId(id);
		operation.setOperationRule(xml);
		// A fresh workspace folder is made on every call and left in place.
		System.setProperty("imanager.operation.workspace", Files.createTempDirectory("operation").toString());
		MapBindingResult result = new MapBindingResult(new HashMap<>(), "operation");
		// compileOperation reports errors into result instead of throwing. The assertion's message
		// lists them.
		ReflectionTestUtils.invokeMethod(new OperationService(), "compileOperation", operation, new OperationRule(id, new SAXReader().read(new ByteArrayInputStream(xml))), result);
		assertEquals(0, result.getErrorCount(), result.toString());
		// OPERATION_CLASS is what compileOperation put on the operation. The other columns are
		// fixed.
		jdbc.update("INSERT INTO IGT_OPERATION (OPERATION_ID, OPERATION_NAME, OPERATION_TYPE, OPERATION_LOG_LEVEL, PRIVATE_YN, PRIVILEGE_ID, UPDATE_VERSION, XA_TRANSACTION_ATTRIBUTE, OPERATION_RULE, OPERATION_CLASS) VALUES (?, ?, 'O', 'INFO', 'N', 'Default', 0, ' ', ?, ?)",
				id, id, xml, operation.getOperationClass());
	}
}
