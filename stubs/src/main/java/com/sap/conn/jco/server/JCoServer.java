// Stand-in for SAP JCo's JCoServer: a program registered at the stand-in SAP system that handles its calls.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.SapSystem;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoServerMonitor;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Server with settings jco.server.*. While started it takes the calls its SAP system carries to
 * it and runs each on one of jco.server.worker_thread_count worker threads. It is its own monitor.
 * The stand-in has no SNC, router, TID or security handling: those getters give null.
 */
public class JCoServer implements JCoServerMonitor {
	private static final AtomicLong connections = new AtomicLong();
	private final String name;
	private final Properties properties;
	private final JCoThroughput throughput = new JCoThroughput();
	private final List<JCoServerErrorListener> errorListeners = new CopyOnWriteArrayList<>();
	private final List<JCoServerExceptionListener> exceptionListeners = new CopyOnWriteArrayList<>();
	private final List<JCoServerStateChangedListener> stateListeners = new CopyOnWriteArrayList<>();
	private volatile JCoServerRequestHandlerFactory callHandlerFactory;
	private volatile JCoServerState state = JCoServerState.STOPPED;
	private volatile ExecutorService workers;
	private int alive, used, maxUsed;

	JCoServer(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	/** Sets the factory that gives the handler of each call. */
	public void setCallHandlerFactory(JCoServerRequestHandlerFactory factory) {
		callHandlerFactory = factory;
	}

	/** The handler factory. */
	public JCoServerRequestHandlerFactory getCallHandlerFactory() {
		return callHandlerFactory;
	}

	/** Adds an Error listener. */
	public void addServerErrorListener(JCoServerErrorListener listener) {
		errorListeners.add(listener);
	}

	/** Removes an Error listener. */
	public void removeServerErrorListener(JCoServerErrorListener listener) {
		errorListeners.remove(listener);
	}

	/** Adds an exception listener. */
	public void addServerExceptionListener(JCoServerExceptionListener listener) {
		exceptionListeners.add(listener);
	}

	/** Removes an exception listener. */
	public void removeServerExceptionListener(JCoServerExceptionListener listener) {
		exceptionListeners.remove(listener);
	}

	/** Adds a state listener. */
	public void addServerStateChangedListener(JCoServerStateChangedListener listener) {
		stateListeners.add(listener);
	}

	/** Removes a state listener. */
	public void removeServerStateChangedListener(JCoServerStateChangedListener listener) {
		stateListeners.remove(listener);
	}

	/** Registers at the SAP system and starts the workers; no-op when started. */
	public synchronized void start() {
		if (JCoServerState.STARTED == state)
			return;
		workers = Executors.newFixedThreadPool(getServerThreadCount(), r -> {
			Thread thread = new Thread(r, "JCoServer-" + name + "-" + connections.incrementAndGet());
			thread.setDaemon(true);
			synchronized (this) {
				alive++;
			}
			return thread;
		});
		SapSystem.register(this);
		// This stub uses only STOPPED and STARTED. The JCo server also passes through other
		// states, such as ALIVE once its gateway connections are up.
		changeState(JCoServerState.STARTED);
	}

	/** Leaves the SAP system and ends the workers once idle; no-op when stopped. */
	public synchronized void stop() {
		if (JCoServerState.STOPPED == state)
			return;
		SapSystem.unregister(this);
		workers.shutdown();
		alive = 0;
		changeState(JCoServerState.STOPPED);
	}

	private void changeState(JCoServerState newState) {
		JCoServerState oldState = state;
		state = newState;
		for (JCoServerStateChangedListener listener : stateListeners)
			listener.serverStateChangeOccurred(this, oldState, newState);
	}

	/**
	 * For the stand-in SAP system: runs the handler of the call on a worker, on a new connection,
	 * and waits for it. A failure is told to the listeners and thrown; an interrupt of the waiting
	 * thread cancels the call.
	 */
	public void dispatch(JCoRequest request, JCoResponse response) throws Exception {
		JCoServerContext ctx = new JCoServerContext(this, Long.toString(connections.incrementAndGet()));
		Future<?> future = workers.submit(() -> {
			synchronized (this) {
				maxUsed = Math.max(maxUsed, ++used);
			}
			try {
				callHandlerFactory.getCallHandler(ctx, request.getName()).handleRequest(ctx, request, response);
			} finally {
				synchronized (this) {
					used--;
				}
			}
			return null;
		});
		try {
			future.get();
		} catch (InterruptedException e) {
			future.cancel(true);
			throw e;
		} catch (ExecutionException e) {
			Throwable t = e.getCause();
			if (t instanceof Error)
				for (JCoServerErrorListener listener : errorListeners)
					listener.serverErrorOccurred(this, ctx.getConnectionID(), ctx, (Error) t);
			else
				for (JCoServerExceptionListener listener : exceptionListeners)
					listener.serverExceptionOccurred(this, ctx.getConnectionID(), ctx, (Exception) t);
			throw t instanceof Exception ? (Exception) t : e;
		}
	}

	/** This server's figures. */
	public JCoServerMonitor getMonitor() {
		return this;
	}

	/** Call statistics. */
	public JCoThroughput getThroughput() {
		return throughput;
	}

	/** jco.server.connection_count (default 1). */
	public int getConnectionCount() {
		return Integer.parseInt(properties.getProperty("jco.server.connection_count", "1"));
	}

	/** jco.server.gwhost. */
	public String getGatewayHost() {
		return properties.getProperty("jco.server.gwhost");
	}

	/** jco.server.gwserv. */
	public String getGatewayService() {
		return properties.getProperty("jco.server.gwserv");
	}

	/** jco.server.progid. */
	public String getProgramID() {
		return properties.getProperty("jco.server.progid");
	}

	/** jco.server.repository_destination: the destination whose system the server belongs to. */
	public String getRepositoryDestination() {
		return properties.getProperty("jco.server.repository_destination");
	}

	/** The repository of the repository destination, or null when it is not set up. */
	public JCoRepository getRepository() {
		try {
			return JCoDestinationManager.getDestination(getRepositoryDestination()).getRepository();
		} catch (JCoException e) {
			return null;
		}
	}

	/** null. */
	public String getMySncName() {
		return null;
	}

	/** null. */
	public String getSAPRouterString() {
		return null;
	}

	/** null. */
	public String getSncLibrary() {
		return null;
	}

	/** null. */
	public String getSncMode() {
		return null;
	}

	/** null. */
	public Object getSecurityHandler() {
		return null;
	}

	/** null. */
	public Object getServerThreadStarter() {
		return null;
	}

	/** null. */
	public Object getTIDHandler() {
		return null;
	}

	/** null. */
	public Object getUnitIDHandler() {
		return null;
	}

	@Override
	public synchronized int getCurrentServerThreadCount() {
		return alive;
	}

	/** jco.server.worker_thread_count (default 1). */
	@Override
	public int getServerThreadCount() {
		return Integer.parseInt(properties.getProperty("jco.server.worker_thread_count", "1"));
	}

	@Override
	public synchronized int getMaximumUsedServerThreadCount() {
		return maxUsed;
	}

	@Override
	public synchronized int getUsedServerThreadCount() {
		return used;
	}

	@Override
	public int getCurrentConnectionCount() {
		// JCo counts the connections actually open to the gateway. This stub reports the
		// configured count whenever it is started.
		return JCoServerState.STARTED == state ? getConnectionCount() : 0;
	}

	@Override
	public int getStatelessConnectionCount() {
		return getCurrentConnectionCount();
	}

	@Override
	public JCoServerState getState() {
		return state;
	}

	@Override
	public List<JCoConnectionData> getConnectionsData() {
		// JCo lists each open connection here. This stub always returns an empty list.
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return name;
	}
}
