package com.quaredex.igate.session.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.connector.sap.JcoInBoundConnector;
import com.quaredex.igate.connector.sap.JcoOutBoundConnector;
import com.quaredex.igate.context.HandMade;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.AbstractSession;
import com.sap.conn.jco.JCoException;

import java.math.BigDecimal;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An outbound SAP call goes through the stand-in SAP system (stubs/) to iGate's own inbound SAP
 * connector and back.
 */
class JcoSessionTest {
	/**
	 * Set in start and stopped in stop, so every test in the class uses the same pair.
	 */
	static JcoInBoundConnector inbound;
	static JcoOutBoundConnector outbound;

	/** Plays the adapter behind the inbound connector: answers from the order it read. */
	public static class OrderConnector extends JcoInBoundConnector {
		public OrderConnector(Connector meta, Adapter adapter) throws Exception {
			super(meta, adapter);
		}

		@Override
		protected void callAdapter(AdapterParameter param) throws IGateException {
			// The request arrives as the parsed order structure, so HEADER must be a ValueObject
			// and ITEMS a ValueArray or the casts fail. With CUSTOMER C7 and CHANNEL web, ORDER_NO
			// becomes C7-web, and AMOUNT becomes the item count as a string, "2" for two items.
			ValueObject order = (ValueObject) param.getRequestData();
			ValueObject reply = new ValueObject();
			reply.put("ORDER_NO", order.get("CUSTOMER") + "-" + ((ValueObject) order.get("HEADER")).get("CHANNEL"));
			reply.put("AMOUNT", String.valueOf(((ValueArray) order.get("ITEMS")).size()));
			reply.put("ITEMS", order.get("ITEMS"));
			// The reply is set on the parameter before writeResponse sends it back through the
			// inbound session.
			param.setResponseData(reply);
			((AbstractSession) param.getSession()).writeResponse(param);
		}
	}

	/** Stands in for the adapters: their registry and their (session) event operations. */
	static class Adapters extends AdapterManagerBean {
		@Override
		protected boolean doEvent(AdapterParameter parameter) {
			// Reports every event as handled, so no adapter runtime is needed.
			return true;
		}

		/**
		 * Registration does nothing here, so the outbound connector is kept in no registry.
		 */
		@Override
		public void register(String id, IOutBoundConnector connector) {
		}

		@Override
		public void unregister(String id, IOutBoundConnector connector) {
		}
	}

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void start() throws Exception {
		// the state a licence with the Sap module gives (DESIGN.md)
		HandMade.instance(new Adapters(), "com.quaredex.igate.connector.Sap");

		// The inbound connector is built and started before the outbound one and its session pool.
		inbound = new OrderConnector(meta("sapIn", "session.class", JcoInBoundSession.class.getName()), HandMade.adapter("SAPIN"));
		inbound.start();
		// Outbound sessions come from JcoDestinationSessionPool, and call later casts them to
		// AbstractPooledSession.
		outbound = new JcoOutBoundConnector(meta("sapOut", "session.class", JcoOutBoundSession.class.getName(),
				"session.pool.class", JcoDestinationSessionPool.class.getName(), "session.test", "false"), HandMade.adapter("SAPOUT"));
		outbound.start();
	}

	@AfterAll
	static void stop() throws Exception {
		// Both connectors are stopped with true once every test has run.
		inbound.stop(true);
		outbound.stop(true);
	}

	@Test
	void callReachesInboundConnectorAndParsesResponse() throws Exception {
		ValueObject header = new ValueObject();
		header.put("CHANNEL", "web");
		ValueArray items = new ValueArray();
		for (String material : new String[] { "M1", "M2" }) {
			ValueObject item = new ValueObject();
			item.put("MATERIAL", material);
			item.put("QUANTITY", 3);
			items.add(item);
		}
		ValueObject order = new ValueObject();
		order.put("CUSTOMER", "C7");
		order.put("HEADER", header);
		order.put("ITEMS", items);
		AdapterParameter param = call("Z_IGATE_ORDER", order);

		// The reply has made the full round trip: AMOUNT, put as the string "2", is asserted to
		// come back as BigDecimal 2, and ITEMS keeps its order, so row 1 is M2.
		ValueObject reply = (ValueObject) param.getResponseData();
		assertEquals("C7-web", reply.get("ORDER_NO"));
		assertEquals(new BigDecimal(2), reply.get("AMOUNT"));
		ValueArray rows = (ValueArray) reply.get("ITEMS");
		assertEquals(2, rows.size());
		assertEquals("M2", ((ValueObject) rows.get(1)).get("MATERIAL"));
	}

	@Test
	void unknownFunctionFailsAsWriteError() throws Exception {
		// The unknown function name makes the call fail. call keeps the JCoException as the cause,
		// and the test asserts its group and the connector error code.
		IGateConnectorException e = assertThrows(IGateConnectorException.class, () -> call("Z_NO_SUCH", new ValueObject()));
		assertEquals(101, ((JCoException) e.getCause()).getGroup());
		assertEquals("EGRT0096", e.code);
	}

	/**
	 * Calls the service's function on a pooled session; a failed write is mapped as
	 * OutBoundConnector.callService maps it (its monitoring needs the runtime context).
	 */
	static AdapterParameter call(String function, ValueObject request) throws Exception {
		Service service = new Service();
		service.setServiceId(function);
		service.setServiceProperty(new HashMap<>());
		AdapterParameter param = new AdapterParameter();
		param.setService(service);
		param.setRequestData(request);
		// newSession stores the session on param, where it is read back and cast, so this
		// connector must hand out pooled sessions.
		outbound.newSession(param);
		AbstractPooledSession session = (AbstractPooledSession) param.getSession();
		try {
			session.writeRequest(param, 1000L);
			session.readResponse(param, 1000L);
		} catch (Throwable t) {
			// Any throwable, checked or not, is turned into an IGateConnectorException and thrown
			// to the caller.
			throw session.makeIGateConnectorException(t, false, false);
		} finally {
			// Release runs on success and on failure alike, which returns the session before the
			// next call.
			session.release();
		}
		return param;
	}

	static Connector meta(String id, String... keyValues) {
		return HandMade.connector(id, ArrayUtils.addAll(keyValues, "jco.client.ashost", "127.0.0.1"));
	}
}
