package com.quaredex.igate.imanager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture: an instance of another type (a runtime, an iLogger) in its own JVM, as the iManager tests reach it over
 * JMXMP; its JVM-wide singletons (ehcache, IGateInstance) clash with iManager's. The child runs main of the given class
 * with a fresh igate.home, which hands its started context to {@link #serve(AutoCloseable)}.
 */
public final class ChildJvm implements AutoCloseable {
	private final Process process;

	private ChildJvm(Process process) {
		this.process = process;
	}

	/**
	 * Starts main of the class with the arguments and waits until it says "started".
	 */
	public static ChildJvm start(Class<?> main, String... args) throws Exception {
		// The child's merged output goes to this file, which is polled for the start marker.
		Path log = Files.createTempFile(main.getSimpleName(), ".log");
		// The child uses the same java and classpath as the test, so it sees the test classes.
		// Each child gets its own fresh igate.home.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Digate.home=" + Files.createTempDirectory("igate"), main.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// The log is polled every 500 ms, at most 240 times, about two minutes. Polling stops
		// early if the child exits.
		for (int i = 0; !Files.readString(log).contains("\nstarted\n"); i++) {
			if (!process.isAlive() || i >= 240) {
				process.destroy();
				// The message names the log file, whose path is what toString gives.
				throw new IllegalStateException(main.getSimpleName() + " did not start:\n" + log);
			}
			Thread.sleep(500);
		}
		return new ChildJvm(process);
	}

	/**
	 * In the child: says "started" and keeps the context until its input ends.
	 */
	public static void serve(AutoCloseable context) throws Exception {
		try (context) {
			System.out.println("started");
			System.out.flush();
			// This returns on the first byte or at end of input, and then the context closes.
			System.in.read();
		}
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		// Waiting for exit means the child has ended before the caller goes on to cleanup.
		process.waitFor();
	}
}
