/*
 * Checks that a reply arriving on a two-way socket session is matched back to the request that
 * caused it. The test opens a loopback ServerSocket as the peer and starts a SocketConnector
 * against it. It then stores the request context under TID T-0001 through the
 * DynamicExternalTelegramHandler, writes the request, and has the peer send a reply.
 * Adapters.doEvent turns each response.read event into "TID:data" in the static replies queue, and
 * the test polls that queue to check both the pairing and the data.
 */
package com.quaredex.igate.session.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.activity.adapter.online.DynamicExternalTelegramHandler;
import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.cluster.ClusteredMapBean;
import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.connector.socket.SocketConnector;
import com.quaredex.igate.context.HandMade;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.ServiceRecognize;
import com.quaredex.igate.rule.activity.ActivityManager;
import com.quaredex.igate.session.AbstractPooledSession;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A full-duplex TCP session: the reply a loopback peer sends while the request's writer still holds the
 * session is read and paired with its request by the telegram handler.
 */
class FullDuplexSocketSessionTest {
	/** The transaction id each response.read event ran under, with its data. */
	static final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

	/** Stands in for the adapter's event operations. */
	static class Adapters extends AdapterManagerBean {
		@Override
		protected boolean doEvent(AdapterParameter parameter) {
			// Only response.read events are recorded. The TID comes from the TransactionContext
			// current when the event runs, with null as the default, so each entry shows which
			// request's context the reply was handled under.
			if ("response.read".equals(parameter.getAdapterEvent()))
				replies.add(TransactionContext.getValue("TID", (String) null) + ":" + new String((byte[]) parameter.getResponseData(), StandardCharsets.US_ASCII));
			return true;
		}

		@Override
		public void register(String id, IOutBoundConnector connector) {
		}

		@Override
		public void unregister(String id, IOutBoundConnector connector) {
		}
	}

	@Test
	void pairsAnAsynchronousReplyWithItsRequest() throws Exception {
		// The peer listens on loopback with a backlog of 1, and its port goes into the connector
		// meta.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); AnnotationConfigApplicationContext context = context()) {
			Adapter adapter = adapter();
			// The same handler instance is returned for any activity id, so the test and the
			// connector share the request contexts it stores.
			DynamicExternalTelegramHandler handler = new DynamicExternalTelegramHandler(new Activity("KftcHandler"));
			MessageBeans beans = new MessageBeans();
			beans.activityManager = new ActivityManager() {
				@Override
				public com.quaredex.igate.rule.activity.Activity getActivity(String activityId) {
					return handler;
				}
			};
			// Installed before the connector starts, so activity lookups made through MessageBeans
			// return the handler above.
			MessageBeans.SINGLETON = beans;
			SocketConnector connector = new SocketConnector(connector(peer.getLocalPort()), adapter);
			connector.start();
			try {
				TransactionContextBean transactionContext = TransactionContextBean.getInstance();
				// initVariables resets the test thread's context before TID is set, and the
				// request context is captured from it below.
				transactionContext.initVariables();
				transactionContext.setValue("TID", "T-0001");
				AdapterParameter request = new AdapterParameter();
				request.setAdapter(adapter);
				request.setAdapterId(adapter.getAdapterId());
				request.setAdapterEvent("request.write");
				request.setRequestData("0200TX0001".getBytes(StandardCharsets.US_ASCII));
				// The pair key is derived from the request bytes using the adapter's offsets, here
				// the transaction field TX0001 at offset 4, length 6, and the context is stored
				// under that key.
				handler.updateRequestContext(request);
				handler.putRequestContext(request, handler.getPairKey(request, true));

				// getSession attaches a session to request, which is then cast to the pooled type
				// to write and to release.
				connector.getSession(request);
				AbstractPooledSession session = (AbstractPooledSession) request.getSession();
				peer.setSoTimeout(5000);
				try (Socket socket = peer.accept()) {
					session.writeRequest(request, 1000L);
					InputStream in = socket.getInputStream();
					// The 10-byte request gets the 0a delimiter appended, so exactly 11 bytes are
					// read.
					assertEquals("0200TX0001\n", new String(in.readNBytes(11), StandardCharsets.US_ASCII));
					// 0210TX000100 holds type 0210 at offset 0, transaction TX0001 at offset 4 and
					// response 00 at offset 10, matching the adapter's offsets; the newline ends
					// the frame.
					socket.getOutputStream().write("0210TX000100\n".getBytes(StandardCharsets.US_ASCII));

					// The event sees the reply without its delimiter and under TID T-0001, so the
					// reply was paired with the stored request.
					assertEquals("T-0001:0210TX000100", replies.poll(5, TimeUnit.SECONDS));
				} finally {
					session.release();
				}
			} finally {
				connector.stop(true);
			}
		}
	}

	static Adapter adapter() {
		// Offsets split each message into 4 bytes of type, 6 of transaction and 2 of response,
		// with 0200 as the normal request type and 0210 as the normal response type.
		Adapter adapter = HandMade.adapter("KFTC", "online.message.offset=0", "online.message.length=4", "online.transaction.offset=4", "online.transaction.length=6",
				"online.response.offset=10", "online.response.length=2", "online.normal.request=0200", "online.normal.response=0210");
		adapter.setCharset("US-ASCII");
		adapter.setTelegramHandler("KftcHandler");
		return adapter;
	}

	/** A two-way socket connector framing messages with a newline. */
	static Connector connector(int port) {
		// packet.delimiter is given in hex, so 0a is the newline the peer reads and writes;
		// session.max 1 allows one session.
		Connector meta = HandMade.connector("kftcSocket", "session.class", GenericSocketSession.class.getName(), "session.test", "false", "session.max", "1",
				"socket.remote.address", "127.0.0.1", "socket.remote.port", Integer.toString(port), "packet.mode", "D", "packet.delimiter", "0a", "packet.protocol", "true",
				"socket.data.max", "1024", "read.timeout", "1000");
		meta.setRequestDirection('B');
		return meta;
	}

	/**
	 * The beans a socket connector and a telegram handler look up, with an instance licensed for generic
	 * sockets (DESIGN.md).
	 */
	static AnnotationConfigApplicationContext context() throws Exception {
		// The recognize managers start empty, and a ClusteredMapBean named requestMap is added;
		// all are registered before refresh.
		AnnotationConfigApplicationContext context = HandMade.context(HandMade.instance(new Adapters(), "com.quaredex.igate.connector.GenericSocket"), 4);
		context.getBeanFactory().registerSingleton("serviceRecognize", new MetaManager<>(ServiceRecognize.class));
		context.getBeanFactory().registerSingleton("interfaceRecognize", new MetaManager<>(InterfaceRecognize.class));
		context.getBeanFactory().registerSingleton("requestMap", new ClusteredMapBean<String, Object>());
		context.refresh();
		return context;
	}
}
