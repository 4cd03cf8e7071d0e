/*
 * Starts inbound and outbound Tmax and Tuxedo connectors once for the class, over loopback and a
 * local domain server, and checks calls end to end. Each inbound connector hands requests to
 * answer, which upper-cases the bytes and writes them back, so a call with "hello" returns
 * "HELLO". Naming provides JNDI as an in-memory map and is set as the initial context factory
 * before any connector starts. call sends a synchronous request with 2-second timeouts. The static
 * connectors are shared by all tests and stopped, together with the domain, in stop.
 */
package com.quaredex.igate.session.tuxedo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.CallBackConnector;
import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.connector.tmax.JTmaxConnector;
import com.quaredex.igate.connector.tuxedo.JtcCallBackListener;
import com.quaredex.igate.connector.tuxedo.WtcCallBackListener;
import com.quaredex.igate.connector.tuxedo.WtcStatusListener;
import com.quaredex.igate.context.HandMade;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.AbstractSession;
import com.quaredex.igate.session.tmax.JTmaxCarraySession;
import com.quaredex.igate.session.tmax.WebtCarraySession;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tmax.common.StandInTPServer;
import tmax.webt.WebtException;

/**
 * Outbound Tmax and Tuxedo sessions call through the stand-in hosts (stubs/) to iGate's own
 * inbound JTmax connector and JTC/WTC callback listeners, which answer with the request in upper
 * case.
 */
class TpSessionTest {
	/**
	 * One domain for the whole class: started in start and stopped last in stop.
	 */
	static final StandInTPServer domain = new StandInTPServer();
	static JTmaxConnector tmaxIn;
	static CallBackConnector jtcIn, wtcIn;
	static OutBoundConnector webtOut, jtcOut, wtcOut;

	/** The JNDI that WebLogic would give: a map. */
	public static class Naming implements InitialContextFactory {
		/**
		 * Static, so every context the factory creates sees the same bindings.
		 */
		static final Map<Object, Object> bound = new HashMap<>();

		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			// A dynamic proxy: lookup returns the bound value, rebind stores the value and returns
			// the previous one, and every other Context method returns null.
			return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> "lookup".equals(method.getName()) ? bound.get(args[0]) : "rebind".equals(method.getName()) ? bound.put(args[0], args[1]) : null);
		}
	}

	/** Plays the adapter behind an inbound connector. */
	static void answer(AdapterParameter param) throws IGateException {
		// Uses the platform default charset in both directions, so "jtc" becomes "JTC".
		param.setResponseData(new String((byte[]) param.getRequestData()).toUpperCase().getBytes());
		((AbstractSession) param.getSession()).writeResponse(param);
	}

	public static class TmaxIn extends JTmaxConnector {
		public TmaxIn(Connector meta, Adapter adapter) throws Exception {
			super(meta, adapter);
		}

		@Override
		protected void callAdapter(AdapterParameter param) throws IGateException {
			answer(param);
		}
	}

	public static class TuxIn extends CallBackConnector {
		public TuxIn(Connector meta, Adapter adapter) throws Throwable {
			super(meta, adapter);
		}

		@Override
		protected void callAdapter(AdapterParameter param) throws IGateException {
			answer(param);
		}
	}

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void start() throws Throwable {
		// the state a licence with the Tmax and Tuxedo modules gives (DESIGN.md)
		HandMade.instance(new AdapterManagerBean() {
			// the connectors serve no adapter here
			@Override
			protected boolean doEvent(AdapterParameter parameter) {
				return true;
			}

			@Override
			public void register(String id, IOutBoundConnector connector) {
			}

			@Override
			public void unregister(String id, IOutBoundConnector connector) {
			}
		}, "com.quaredex.igate.connector.Tmax", "com.quaredex.igate.connector.Tuxedo");
		// Set before the Tuxedo connectors start, so their JNDI lookups and rebinds go to Naming.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());

		String port;
		// Opening and closing a socket on port 0 yields a free port number, which the JTmax
		// listener and the WebT client then both use.
		try (ServerSocket free = new ServerSocket(0)) {
			port = Integer.toString(free.getLocalPort());
		}
		tmaxIn = new TmaxIn(meta("tmaxIn", "session.class", JTmaxCarraySession.class.getName(), "socket.local.address", "127.0.0.1", "socket.local.port", port), HandMade.adapter("TMAXIN"));
		tmaxIn.start();
		webtOut = new OutBoundConnector(meta("webtOut", "session.class", WebtCarraySession.class.getName(), "socket.remote.address", "127.0.0.1", "socket.remote.port", port), HandMade.adapter("WEBTOUT"));
		webtOut.start();

		// The domain is started and advertised before the callback connectors below are built.
		domain.start("127.0.0.1", 0, 1, 4, 10);
		domain.advertise(null);
		// listener.id names the service each listener answers, JTCSVC or WTCSVC, which are the ids
		// the tests call.
		jtcIn = new TuxIn(meta("jtcIn", "session.class", JtcCarrayInBoundSession.class.getName(), "listener.callback", JtcCallBackListener.class.getName(), "listener.id", "JTCSVC"), HandMade.adapter("JTCIN"));
		jtcIn.start();
		wtcIn = new TuxIn(meta("wtcIn", "session.class", WtcCarrayInBoundSession.class.getName(), "listener.callback", WtcCallBackListener.class.getName(), "listener.id", "WTCSVC"), HandMade.adapter("WTCIN"));
		wtcIn.start();
		jtcOut = new OutBoundConnector(meta("jtcOut", "session.class", JtcCarrayOutBoundSession.class.getName()), HandMade.adapter("JTCOUT"));
		jtcOut.start();
		wtcOut = new OutBoundConnector(meta("wtcOut", "session.class", WtcCarrayOutBoundSession.class.getName(), "listener.status", WtcStatusListener.class.getName()), HandMade.adapter("WTCOUT"));
		wtcOut.start();
	}

	@AfterAll
	static void stop() throws Exception {
		// The outbound connectors that call jtcIn and wtcIn are stopped before them. A null entry
		// means start threw before that connector was assigned.
		for (com.quaredex.igate.connector.AbstractConnector connector : new com.quaredex.igate.connector.AbstractConnector[] { webtOut, tmaxIn, jtcOut, wtcOut, jtcIn, wtcIn }) {
			if (null != connector) {
				connector.stop(true);
			}
		}
		// The domain stops only after every connector.
		domain.stop();
	}

	@Test
	void webtCarrayCallIsAnsweredByJTmaxConnector() throws Exception {
		assertArrayEquals("HELLO".getBytes(), (byte[]) call(webtOut, "TMAXSVC", "hello").getResponseData());
	}

	@Test
	void jtcAndWtcCallsReachTheCallbackListeners() throws Exception {
		assertArrayEquals("JTC".getBytes(), (byte[]) call(jtcOut, "JTCSVC", "jtc").getResponseData());
		// a session made before WtcStatusListener's lookup finds the factory in JNDI itself
		WtcCarrayOutBoundSession.tuxConFactory = null;
		assertArrayEquals("WTC".getBytes(), (byte[]) call(wtcOut, "WTCSVC", "wtc").getResponseData());
	}

	@Test
	void unservedServiceFailsWithNoEntry() {
		// No listener answers NOSVC, so the call fails, and the WebtException cause carries the TP
		// error asserted below.
		IGateConnectorException e = assertThrows(IGateConnectorException.class, () -> call(jtcOut, "NOSVC", "x"));
		assertEquals(6, ((WebtException) e.getCause()).getTPError());
	}

	/**
	 * Calls the service on a pooled session; a failure is mapped as OutBoundConnector.callService
	 * maps it (its monitoring needs the runtime context).
	 */
	static AdapterParameter call(OutBoundConnector connector, String serviceId, String data) throws Exception {
		Service service = new Service();
		service.setServiceId(serviceId);
		service.setServiceProperty(new HashMap<>());
		AdapterParameter param = new AdapterParameter();
		param.setService(service);
		// Unlike the JCo helper, this one asks for a synchronous response and sends raw bytes
		// rather than a structure.
		param.setResponseSync(true);
		param.setRequestData(data.getBytes());
		connector.newSession(param);
		AbstractPooledSession session = (AbstractPooledSession) param.getSession();
		try {
			session.writeRequest(param, 2000L);
			session.readResponse(param, 2000L);
		} catch (Throwable t) {
			// Any throwable is wrapped, and for NOSVC the WebtException stays the cause.
			throw session.makeIGateConnectorException(t, false, false);
		} finally {
			// Released in every case, so the session returns before the next test.
			session.release();
		}
		return param;
	}

	/** A connector's meta row without a session test: its working calendar needs the runtime context. */
	static Connector meta(String id, String... keyValues) {
		// session.test false is appended after the caller's keys for every connector built here.
		return HandMade.connector(id, ArrayUtils.addAll(keyValues, "session.test", "false"));
	}
}
