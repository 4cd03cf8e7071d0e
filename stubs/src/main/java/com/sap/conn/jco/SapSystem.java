// Stand-in for the SAP system (a host): function metadata from one file, calls carried to a started JCoServer in this JVM.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.server.JCoServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SAP system the destinations call. Its function modules are declared in the classpath file
 * sap-functions.properties. It runs no ABAP: a call to a function is carried to a started
 * JCoServer of the same system, that is one whose repository destination has the calling
 * destination's jco.client.ashost (the first one started, when several do).
 */
public final class SapSystem {
	private static final List<JCoServer> servers = new CopyOnWriteArrayList<>();
	private static Map<String, JCoFunctionTemplate> functions;
	private static Map<String, JCoMetaData> types;

	private SapSystem() {
	}

	/** Called by a server when it starts: from now on it takes the calls of its system. */
	public static void register(JCoServer server) {
		servers.add(server);
	}

	/** Called by a server when it stops. */
	public static void unregister(JCoServer server) {
		servers.remove(server);
	}

	static synchronized Map<String, JCoFunctionTemplate> functions() {
		load();
		return functions;
	}

	static synchronized Map<String, JCoMetaData> types() {
		load();
		return types;
	}

	/**
	 * Lines: FUNCTION.import|export|tables=FIELD:type[:STRUCTURE], … and STRUCTURE=FIELD:type, …
	 */
	private static void load() {
		if (null != functions)
			return;
		Properties p = new Properties();
		try (InputStream in = SapSystem.class.getResourceAsStream("/sap-functions.properties")) {
			if (null != in)
				p.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		types = new HashMap<>();
		functions = new HashMap<>();
		for (String key : p.stringPropertyNames()) {
			int dot = key.lastIndexOf('.');
			String name = dot < 0 ? null : key.substring(0, dot);
			if (dot < 0)
				type(p, key);
			else if (!functions.containsKey(name))
				functions.put(name, new JCoFunctionTemplate(name, list(p, name + ".import"), list(p, name + ".export"),
						list(p, name + ".tables")));
		}
	}

	private static JCoMetaData list(Properties p, String key) {
		return p.containsKey(key) ? parse(p, key) : null;
	}

	private static JCoMetaData type(Properties p, String name) {
		JCoMetaData meta = types.get(name);
		if (null == meta)
			types.put(name, meta = parse(p, name));
		return meta;
	}

	private static JCoMetaData parse(Properties p, String key) {
		JCoMetaData meta = new JCoMetaData(key);
		for (String field : p.getProperty(key).split(",")) {
			String[] f = field.trim().split(":");
			meta.add(f[0], Integer.parseInt(f[1]), 2 < f.length ? type(p, f[2]) : null);
		}
		return meta;
	}

	/**
	 * Carries the request to the server of the destination's system and returns a copy of the
	 * response it filled. Groups: 102 no started server, 126 the handler failed, 135 the calling
	 * thread was interrupted (iGate's timer does so on time-out).
	 */
	static JCoResponse call(JCoDestination destination, JCoRequest request) throws JCoException {
		String host = destination.getApplicationServerHost();
		JCoServer server = null;
		for (JCoServer s : servers) {
			try {
				if (Objects.equals(host, Environment.getDestinationProperties(s.getRepositoryDestination()).getProperty("jco.client.ashost"))) {
					server = s;
					break;
				}
			} catch (JCoException e) {
				// a server whose repository destination is gone belongs to no system
			}
		}
		if (null == server)
			throw new JCoException(102, "no server is registered at " + host + " for " + request.getName());
		JCo.trace(6, "call " + request.getName() + " from " + destination + " to " + server);

		JCoRequest in = new JCoRequest(request.template);
		in.copyFrom(request);
		JCoResponse out = new JCoResponse(request.template);
		long start = System.currentTimeMillis();
		destination.begin();
		try {
			server.dispatch(in, out);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new JCoException(135, "call " + request.getName() + " interrupted", e);
		} catch (Exception e) {
			throw new JCoException(126, request.getName() + ": " + e.getMessage(), e);
		} finally {
			destination.end();
			JCoThroughput throughput = server.getThroughput();
			synchronized (throughput) {
				throughput.numCalls++;
				throughput.totalTime += System.currentTimeMillis() - start;
			}
		}
		JCoResponse response = new JCoResponse(request.template);
		response.copyFrom(out);
		return response;
	}
}
