/*
 * Checks, through a status listener that records every status it gets, that an HTTP inbound
 * connector reports Starting, Normal, Stopping and Down in that order, rejects a second start with
 * EGCM0038, and ends Down when its session class names no class.
 */
package com.quaredex.igate.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.igate.connector.Connector.Status;
import com.quaredex.igate.context.HandMade;
import com.quaredex.igate.exception.IGateException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The connector status lifecycle, seen by a status listener, on an HTTP inbound connector.
 */
class InBoundConnectorTest {

	/**
	 * Shared by every Recorder and cleared only by the lifecycle test; a thread-safe list so
	 * statuses reported from any thread are kept.
	 */
	static final List<Status> statuses = new CopyOnWriteArrayList<>();

	public static class Recorder implements ConnectorStatusListener {
		/**
		 * Named by class in listener.status; the connector argument is ignored.
		 */
		public Recorder(AbstractConnector connector) {
		}

		@Override
		public void onStatus(Status status) {
			statuses.add(status);
		}
	}

	static InBoundConnector connector(String sessionClass) throws Exception {
		return new InBoundConnector(HandMade.connector("httpIn", "session.class", sessionClass, "listener.status", Recorder.class.getName()), HandMade.adapter("HTTP"));
	}

	@Test
	void startsChecksStopsAndFinishesOnce() throws Exception {
		statuses.clear();
		InBoundConnector connector = connector("com.quaredex.igate.session.http.HttpServletSession");
		connector.start();
		assertEquals(Status.Normal, connector.getStatus());
		assertEquals("EGCM0038", assertThrows(IGateException.class, connector::start).code);
		connector.check();
		connector.stop(false);
		assertTrue(connector.isFinished(1000L));
		// The exact list requires that the rejected second start and check record no status.
		assertEquals(List.of(Status.Starting, Status.Normal, Status.Stopping, Status.Down), statuses);
	}

	@Test
	void failedStartEndsDown() throws Exception {
		InBoundConnector connector = connector("no.such.Session");
		assertEquals("EGRT0062", assertThrows(IGateException.class, connector::start).code);
		assertEquals(Status.Down, connector.getStatus(false));
	}
}
