package com.quaredex.igate.context;

import java.io.IOException;
import java.nio.file.Files;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Test fixture: the real runtime context (spring/iGate-context.xml) of one 'T' instance row, behind the licence
 * ({@link Licence}). igate.home is a fresh folder unless the test set one.
 */
public final class Runtime {

	private Runtime() {
	}

	/**
	 * Starts the runtime as instance igate.name = instanceId; the caller closes it.
	 */
	public static GenericXmlApplicationContext start(String instanceId) throws IOException {
		if (null == System.getProperty("igate.home"))
			System.setProperty("igate.home", Files.createTempDirectory("igate").toString());
		System.setProperty("igate.name", instanceId);
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		context.load("classpath:spring/iGate-context.xml");
		context.getBeanFactory().addBeanPostProcessor(new Licence());
		context.refresh();
		return context;
	}
}
