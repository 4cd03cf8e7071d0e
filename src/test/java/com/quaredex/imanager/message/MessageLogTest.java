/*
 * Replaces Notice's private logger with a proxy that records every log call as "method message".
 * An unknown notice key returns false and logs a warning with its code. Adding a key twice throws
 * IGateException whose message holds the code and the key.
 */
package com.quaredex.imanager.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.notice.Notice;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.junit.jupiter.api.Test;

/**
 * Messages by code, formatted with their arguments, as Notice logs and throws them.
 */
class MessageLogTest {

	@Test
	void logsAndThrowsFormattedMessages() throws Exception {
		Notice<String> notice = new Notice<>();
		List<String> lines = new ArrayList<>();
		Field logger = Notice.class.getDeclaredField("logger");
		logger.setAccessible(true);
		// Methods whose names start with "is" answer true, so each level counts as enabled; every
		// other call records its name and first argument.
		logger.set(notice, Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class }, (proxy, method, args) -> {
			if (method.getName().startsWith("is"))
				return true;
			lines.add(method.getName() + " " + args[0]);
			return null;
		}));

		// An unknown key gives false and exactly one warn line.
		assertFalse(notice.notice("k1", null));
		assertEquals(List.of("warn [EGRT0131] The notice k1 was not founded"), lines);
		notice.add("k2");
		// The second add of k2 is refused with EGRT0130.
		assertEquals("[EGRT0130] The notice k2 is duplicated", assertThrows(IGateException.class, () -> notice.add("k2")).getMessage());
	}
}
