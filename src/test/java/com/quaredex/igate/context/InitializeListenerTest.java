/*
 * Checks that the start's listener, called here without a servlet context, loads
 * home/bin/iGate.properties and then the file named by igate.name into system properties, with the
 * instance file's values winning, and then configures logging from them.
 */
package com.quaredex.igate.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The first step of every start: the type and instance properties files, then logging.
 */
class InitializeListenerTest {

	@Test
	void loadsTypeThenInstancePropertiesAndConfiguresLogging(@TempDir Path home) throws Exception {
		Files.createDirectories(home.resolve("bin"));
		// The ${igate.home} placeholder is resolved from the system property set below, as the
		// log-folder assertion checks.
		Files.writeString(home.resolve("bin/iGate.properties"), "igate.log.dir=${igate.home}/log\nigate.log.level=INFO\ntest.origin=type\n");
		Files.writeString(home.resolve("bin/iGateTest.properties"), "igate.log.level=DEBUG\ntest.origin=instance\n");
		System.setProperty("igate.home", home.toString());
		System.setProperty("igate.name", "iGateTest");

		new IGateInitializeListener().contextInitialized(null);

		assertEquals("instance", System.getProperty("test.origin"));
		assertEquals(home + "/log", System.getProperty("igate.log.dir"));
		// DEBUG from the instance file overrides INFO from the type file, so debug is on but trace
		// is off.
		assertTrue(LoggerFactory.getLogger("com.quaredex.test").isDebugEnabled());
		assertFalse(LoggerFactory.getLogger("com.quaredex.test").isTraceEnabled());
		LoggerFactory.getLogger("com.quaredex.test").info("started");
		try (var files = Files.list(home.resolve("log"))) {
			assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("iGateTest.")));
		}
	}
}
