package com.quaredex.igate.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.igate.activity.interfaces.OnlineInterfaceTest;
import com.quaredex.igate.message.Record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local debug harness started from environment/iGateLocal.properties behind the licence: it parses and composes the messages of the online interface ONLIF and runs it, the service answered by
 * its reply file (reply/ONLIFS.data) and the data source bound in the debug JNDI context.
 */
class DebugEnvironmentTest {

	/** The harness's own properties file with the test's home and instance, and the licence of the test in its context. */
	static void properties(Path home) {
		// The harness loads this file through the thread's context class loader. Only this one
		// resource name is rewritten, and every other resource passes through to the test's
		// loader.
		ClassLoader loader = DebugEnvironmentTest.class.getClassLoader();
		Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {
			@Override
			public InputStream getResourceAsStream(String name) {
				if (!"environment/iGateLocal.properties".equals(name))
					return super.getResourceAsStream(name);
				try (InputStream in = super.getResourceAsStream(name)) {
					Properties properties = new Properties();
					properties.load(in);
					properties.setProperty("igate.home", home.toString());
					properties.setProperty("igate.name", OnlineInterfaceTest.INSTANCE);
					// The licence context is appended after the configured entries with a space.
					// The file must define igate.debug.context, or the value would begin with
					// "null".
					properties.setProperty("igate.debug.context", properties.getProperty("igate.debug.context") + " environment/licence.xml");
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The whole file is written out again, so the harness sees every original key
					// plus the three overridden ones.
					properties.store(out, null);
					return new ByteArrayInputStream(out.toByteArray());
				} catch (IOException e) {
					// getResourceAsStream cannot throw a checked exception, so a read failure is
					// rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}
		});
	}

	@Test
	void parsesComposesAndRunsAnInterfaceBehindTheLicence(@TempDir Path home) throws Exception {
		OnlineInterfaceTest.setUp(1);
		try {
			properties(home);
			// properties(home) must come before start, or the harness would load the unmodified
			// file.
			DebugEnvironment.start();
			byte[] request = "0200TX0009D1    01A1  0001.50".getBytes(StandardCharsets.US_ASCII);
			Record record = DebugUtils.parseInterface("ONLIN", "ONLIF", request);
			// The fixed-width field keeps its trailing blanks and is not trimmed.
			assertEquals("D1    ", record.getFieldValue("CUST"));
			// Composing the parsed record must give back the request byte for byte.
			assertEquals("0200TX0009D1    01A1  0001.50", new String((byte[]) DebugUtils.composeInterface("ONLIN", "ONLIF", record), StandardCharsets.US_ASCII));
			// The reply comes from the service's reply file, not from values computed from this
			// request.
			assertEquals("0210TX000900D1    -00042.00", new String((byte[]) DebugUtils.executeInterface("ONLIN", request, true).getResponseData(), StandardCharsets.US_ASCII));
			assertTrue(new InitialContext().lookup("jdbc/igate") instanceof DataSource);
		} finally {
			// Shutdown and data removal run even when an assertion fails, so the next test starts
			// from a clean state.
			DebugEnvironment.shutdown();
			OnlineInterfaceTest.deleteTestData();
		}
	}
}
