/*
 * Boots the iMonitor Spring context with the Licence post-processor, subscribes a proxy WebSocket
 * client, then plays iGate's side: a MonitoringManager sharing the context's metaTemplate sends a
 * connector snapshot and an interface-start transaction snapshot. The test drains pushes until one
 * contains the start snapshot's id, checks its active-transaction and connector sections, then
 * waits for the receiver's listener to report the transaction as abnormal, since no end snapshot
 * is sent. The system properties are set before refresh, and the context is closed in finally.
 */
package com.quaredex.igate.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.HandMade;
import com.quaredex.igate.context.Licence;
import com.quaredex.igate.repository.mnt.ConnectorSnapshot;
import com.quaredex.igate.repository.mnt.TransactionSnapshot;
import com.quaredex.igate.util.PatternUtils;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * iMonitor on its own Spring context (spring/iMonitor-context.xml, instance row "iMonitor"), behind the licence. The
 * WebSocket client is a session handed to the handler as Spring's WebSocket support does after the handshake.
 */
class IMonitorTest {

	@Test
	void pushesAStartedTransactionAndReportsItLost(@TempDir Path home) throws Exception {
		// Set before ctx.refresh(), so they are already in place when the context creates its
		// beans.
		System.setProperty("igate.name", "iMonitor");
		System.setProperty("igate.home", home.toString());
		System.setProperty("igate.monitor.snapshotDuration", "2000");
		System.setProperty("igate.monitor.snapshotDelete", "100");

		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
		// Added before load and refresh, so the post-processor applies to every bean the XML
		// defines.
		ctx.getBeanFactory().addBeanPostProcessor(new Licence());
		ctx.load("classpath:spring/iMonitor-context.xml");
		ctx.refresh();
		try {
			CompletableFuture<TransactionSnapshot> lost = new CompletableFuture<>();
			// The replacement still calls super, then completes lost with the snapshot, letting
			// the test thread wait on it.
			ctx.getBean(MonitoringReceiver.class).monitoringReceiverListener = new MonitoringReceiverListener() {
				@Override
				public void onAbnormalInterfaceTransaction(TransactionSnapshot transactionSnapshot) {
					super.onAbnormalInterfaceTransaction(transactionSnapshot);
					lost.complete(transactionSnapshot);
				}
			};
			BlockingQueue<String> received = new LinkedBlockingQueue<>();
			// sendMessage payloads go into received; hashCode and equals use identity so the
			// handler can keep the session in hash-based collections; isOpen is always true, and
			// every other method returns "client".
			WebSocketSession client = (WebSocketSession) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { WebSocketSession.class }, (proxy, method, args) -> {
						switch (method.getName()) {
						case "sendMessage":
							received.add(((TextMessage) args[0]).getPayload());
							return null;
						case "hashCode":
							return System.identityHashCode(proxy);
						case "equals":
							return proxy == args[0];
						case "isOpen":
							return true;
						default:
							return "client";
						}
					});
			// Subscribes the client with a duration of 3 and the connector TEST.DB, the message a
			// browser would send after the handshake.
			ctx.getBean(MonitoringWebSocketHandler.class).handleMessage(client, new TextMessage("{\"duration\":3,\"connectors\":[{\"connectorId\":\"TEST.DB\"}]}"));

			// iGate's sender: an interface start whose end never comes
			MonitoringManager sender = new MonitoringManager();
			// The sender uses the context's metaTemplate bean instead of wiring its own.
			sender.metaTemplate = (HibernateTemplate) ctx.getBean("metaTemplate");
			// the snapshot of a connector without a socket address, as the runtime's snapshot cycle sends it
			com.quaredex.igate.repository.meta.Connector meta = HandMade.connector("TEST.DB", "session.test", "false");
			meta.setConnectorName("TEST.DB");
			ConnectorSnapshot connector = new OutBoundConnector(meta, HandMade.adapter("TEST.ADAPTER")).getSnapshot();
			connector.setInstanceId("iGate");
			connector.setSnapshotDateTime(PatternUtils.dateFormatConverter.format(System.currentTimeMillis()));
			sender.sendSnapshot(connector);
			TransactionSnapshot start = new TransactionSnapshot();
			// Code 'I' marks the interface start; no matching end is ever sent.
			start.setSnapshotCode('I');
			start.setSnapshotId(UUID.randomUUID().toString());
			start.setSnapshotTimestamp(System.currentTimeMillis());
			start.setInstanceId("iGate");
			start.setAdapterId("TEST.ADAPTER");
			start.setTransactionId("TEST.TID");
			start.setInterfaceServiceId("TEST.IF");
			start.setInterfaceServiceName("");
			sender.sendSnapshot(start);

			String json;
			long end = System.currentTimeMillis() + 5000;
			// poll waits up to 5 s for each push; the loop keeps draining until a push contains
			// the start id or the 5-second deadline passes.
			do
				json = received.poll(5, TimeUnit.SECONDS);
			while (!json.contains(start.getSnapshotId()) && System.currentTimeMillis() < end);
			JsonNode push = new ObjectMapper().readTree(json);
			// The active transaction is listed under instance_activeTransactionIn and connectors
			// are keyed by connector id.
			assertEquals("TEST.IF", push.path("instance_activeTransactionIn").get(0).path("interfaceServiceId").asText());
			assertEquals("TEST.DB", push.path("connector").path("TEST.DB").get(0).path("connectorId").asText());
			// Waits up to 5 s for the listener to report the same start snapshot.
			assertEquals(start.getSnapshotId(), lost.get(5, TimeUnit.SECONDS).getSnapshotId());
		} finally {
			ctx.close();
		}
	}
}
