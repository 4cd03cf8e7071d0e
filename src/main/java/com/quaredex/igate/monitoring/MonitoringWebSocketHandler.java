/*
 * Pushes monitoring data to WebSocket clients, each of which registers a JSON request (duration,
 * topCount, filter.instances, adapters, connectors, queues, threads, externalLine) that is stored
 * per session id in contextMap. A 500 ms fixed-rate task picks each session whose next send is due
 * within MAKE_SNAPSHOT_TIME and hands it to a pool executor. There sendMessage runs
 * makeMonitoringSnapshot on a second executor with a time limit, then writes the context's
 * response map to the session as JSON. The snapshot reads the collections shared in
 * MonitoringReceiver and removes stale connector, queue, thread-pool and instance entries from
 * them while reading. Whenever sessions are added, changed or dropped, the largest requested
 * interval is published to monitoringReceiver.longestInterval.
 */
package com.quaredex.igate.monitoring;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ExternalConnector;
import com.quaredex.igate.repository.meta.ExternalLine;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.ThreadPool;
import com.quaredex.igate.repository.mnt.ConnectorSnapshot;
import com.quaredex.igate.repository.mnt.ExternalLineSnapshot;
import com.quaredex.igate.repository.mnt.InstanceSnapshot;
import com.quaredex.igate.repository.mnt.NoticeMessage;
import com.quaredex.igate.repository.mnt.QueueSnapshot;
import com.quaredex.igate.repository.mnt.ThreadPoolSnapshot;
import com.quaredex.igate.repository.mnt.TrafficSnapshot;
import com.quaredex.igate.repository.mnt.TransactionSnapshot;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class MonitoringWebSocketHandler extends TextWebSocketHandler {
	private static final String DURATION = "duration";
	private static final String TOP_COUNT = "topCount";
	private static final String FILTER = "filter";
	private static final String INSTANCES = "instances";
	private static final String ADAPTERS = "adapters";
	private static final String CONNECTORS = "connectors";
	private static final String QUEUES = "queues";
	private static final String THREADS = "threads";
	private static final String INSTANCE = "instance";
	private static final String ADAPTER = "adapter";
	private static final String CONNECTOR = "connector";
	private static final String QUEUE = "queue";
	private static final String THREAD = "thread";
	private static final String EXTERNAL_LINE = "externalLine";
	private static final String NOTICE_MESSAGE = "noticeMessage";
	private static final String STANDARDTIME = "standardTime";
	private static final String TRAFFICIN = "trafficIn";
	private static final String TRAFFICOUT = "trafficOut";
	private static final String ACTIVE_TRANSACTION_IN = "activeTransactionIn";
	private static final String ACTIVE_TRANSACTION_OUT = "activeTransactionOut";
	private static final String FINISHED_TRANSACTION = "finishedTransaction";
	/**
	 * Time budget in milliseconds for building one snapshot: the scheduler starts a send this much
	 * before it is due, and sendMessage waits at most this long for the snapshot task.
	 */
	private static final long MAKE_SNAPSHOT_TIME = 2000;

	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	@Qualifier("metaTemplate")
	protected ExtendedHibernateTemplate metaHibernateTemplate;

	@Autowired
	protected ThreadPoolManager threadPoolManager;

	@Autowired
	protected MonitoringReceiver monitoringReceiver;

	/**
	 * Name of the pool that initialize asks threadPoolManager for; the executor is looked up once,
	 * so changing this after initialization has no effect.
	 */
	protected String sendThreadPool = "connector";

	public String getSendThreadPool() {
		return sendThreadPool;
	}

	public void setSendThreadPool(String sendThreadPool) {
		this.sendThreadPool = sendThreadPool;
	}

	/**
	 * Handle of the periodic sendToClient task, kept so shutdown can cancel it.
	 */
	protected ScheduledFuture<?> scheduledFuture;

	protected ThreadPoolExecutor threadPoolExecutor;

	protected ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Session contexts keyed by WebSocket session id; loops over it iterate a toArray copy, so
	 * entries can be added or removed by the handler callbacks while a loop runs.
	 */
	protected Map<String, WebSocketSessionContext> contextMap = Collections.synchronizedMap(new HashMap<String, WebSocketSessionContext>());

	@PostConstruct
	public void initialize() throws Exception {
		// Starts with no delay and ticks every 500 ms, so a session is picked up at most about
		// half a second after it becomes due.
		scheduledFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> sendToClient(), 0, 500, TimeUnit.MILLISECONDS);

		threadPoolExecutor = threadPoolManager.getThreadPoolExecutor(sendThreadPool);
	}

	@PreDestroy
	public void shutdown() {
		if (null != scheduledFuture) {
			// Passing false lets a tick that is already running finish instead of interrupting it.
			scheduledFuture.cancel(false);
		}
	}

	@Override
	protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("handleTextMessage WebSocketSession : " + session.getId());
		}

		// A payload that is not valid JSON makes readTree throw, so the handler fails and no
		// context is stored or updated.
		JsonNode jsonNode = objectMapper.readTree(new StringReader((String) message.getPayload()));

		// duration is in seconds and defaults to 5 when absent; for example 10 gives 10000 ms,
		// while 1 or a negative value gives less than 3000 and is raised to the 3000 ms floor
		// below.
		long interval = jsonNode.path(DURATION).asInt(5) * 1000L;

		// The floor keeps the per-second divisor in getTraffic at 3 or more, so its divisions
		// never divide by zero.
		if (3000L > interval) {
			interval = 3000L;
		}

		// A repeat request on the same session replaces only the session, request and interval, so
		// the context's timing fields, lock and last response carry over.
		WebSocketSessionContext webSocketSessionContext = contextMap.get(session.getId());

		if (null == webSocketSessionContext) {
			contextMap.put(session.getId(), new WebSocketSessionContext(session, jsonNode, interval));
		} else {
			webSocketSessionContext.webSocketSession = session;
			webSocketSessionContext.request = jsonNode;
			webSocketSessionContext.interval = interval;
		}

		updateLongestInterval();
	}

	@Override
	public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
		// The context is dropped before the exception is handled, so no further sends are
		// scheduled for this session.
		contextMap.remove(session.getId());

		updateLongestInterval();

		ExceptionManager.handleException(exception);
	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
		contextMap.remove(session.getId());

		updateLongestInterval();
	}

	/**
	 * Takes the largest interval over all current contexts, or 0 when there are none; for contexts
	 * with 3000 and 10000 ms the receiver gets 10000.
	 */
	protected void updateLongestInterval() {
		long interval = 0L;

		for (Object object : contextMap.values().toArray()) {
			if (interval < ((WebSocketSessionContext) object).interval) {
				interval = ((WebSocketSessionContext) object).interval;
			}
		}

		monitoringReceiver.longestInterval = interval;
	}

	/**
	 * A context is due when last + interval <= curr + MAKE_SNAPSHOT_TIME. With last = 10000 and
	 * interval = 5000 it becomes due once curr reaches 13000, and the queued task moves last to
	 * 13000 before sendMessage.
	 */
	protected void sendToClient() {
		long curr = System.currentTimeMillis();

		for (Object object : contextMap.values().toArray()) {
			WebSocketSessionContext webSocketSessionContext = (WebSocketSessionContext) object;

			if ((webSocketSessionContext.last + webSocketSessionContext.interval) <= (curr + MAKE_SNAPSHOT_TIME)) {
				try {
					threadPoolExecutor.execute(() -> {
						// Moving last forward by interval minus MAKE_SNAPSHOT_TIME makes the
						// snapshot's standard time the due time; sendMessage then adds
						// MAKE_SNAPSHOT_TIME, so after one cycle last has grown by exactly one
						// interval (10000 to 13000 to 15000 in the example).
						webSocketSessionContext.last += webSocketSessionContext.interval - MAKE_SNAPSHOT_TIME;
						sendMessage(webSocketSessionContext);
					});
				} catch (Throwable t) {
					if (logger.isWarnEnabled()) {
						logger.warn(t.getMessage(), t);
					}

					ExceptionManager.handleException(t);
				}
			}
		}
	}

	/**
	 * Sends one update for a context. tryLock fails only while another send for the same context
	 * holds the lock; in that case no new snapshot is built and the previous response is sent
	 * again with its standardTime set to the current last.
	 */
	protected void sendMessage(WebSocketSessionContext webSocketSessionContext) {
		boolean activated = webSocketSessionContext.lock.tryLock();

		try {
			if (activated) {
				// A non-empty list tells the snapshot task to give up after a timeout
				LinkedList<Object> stopFlag = new LinkedList<>();

				// The snapshot runs on a separate executor so the wait can be bounded; on success
				// makeMonitoringSnapshot has already stored the new response in the context.
				Future<Boolean> future = ThreadPoolManager.executorService.submit(() -> makeMonitoringSnapshot(webSocketSessionContext, stopFlag));

				try {
					// A failure inside the snapshot task surfaces here as an exception that goes
					// to the outer catch, which skips the rest of this method, including the send
					// and the advance of last below.
					future.get(MAKE_SNAPSHOT_TIME, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					// Marking the flag makes the still-running task return false at its next
					// check, so it does not overwrite the response; the older response is sent,
					// stamped with the current time base.
					stopFlag.add(new Object());

					webSocketSessionContext.response.put(STANDARDTIME, webSocketSessionContext.last);
				}
			} else {
				webSocketSessionContext.response.put(STANDARDTIME, webSocketSessionContext.last);
			}

			// Completes the advance begun in sendToClient, so last now points one full interval
			// past the previous value.
			webSocketSessionContext.last += MAKE_SNAPSHOT_TIME;

			try {
				TextMessage textMessage = new TextMessage(objectMapper.writeValueAsString(webSocketSessionContext.response));

				// Holding the session's monitor serialises writes from overlapping send tasks,
				// since one WebSocket session must not be written by two threads at once.
				synchronized (webSocketSessionContext.webSocketSession) {
					// Warns when the time base jumped by more than one interval since the last
					// send; with prev = 15000 and interval 5000, last = 20000 passes quietly but
					// 25000 is logged.
					if ((webSocketSessionContext.last - webSocketSessionContext.prev) > webSocketSessionContext.interval) {
						if (logger.isWarnEnabled()) {
							logger.warn("sendMessage WebSocketSession : " + webSocketSessionContext.webSocketSession.getId() + 
									", webSocketSessionContext.last : " + PatternUtils.dateFormatConverter.format(webSocketSessionContext.last) +
									", webSocketSessionContext.prev : " + PatternUtils.dateFormatConverter.format(webSocketSessionContext.prev));
						}
					}

					webSocketSessionContext.prev = webSocketSessionContext.last;

					webSocketSessionContext.webSocketSession.sendMessage(textMessage);
				}
			} catch (Throwable t) {
				contextMap.remove(webSocketSessionContext.webSocketSession.getId());

				updateLongestInterval();

				try {
					webSocketSessionContext.webSocketSession.close();
				} catch (Throwable t2) {
					if (logger.isWarnEnabled()) {
						logger.warn(t2.getMessage(), t2);
					}

					ExceptionManager.handleException(t2);
				}

				throw t;
			}
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}

			ExceptionManager.handleException(t);
		} finally {
			// The lock is released only by the call that acquired it through tryLock.
			if (activated) {
				webSocketSessionContext.lock.unlock();
			}
		}
	}

	/**
	 * interval, last and request are read once at the start, so a concurrent handleTextMessage
	 * cannot change them halfway through. The response is built in a new map and stored in the
	 * context only at the end, so an abandoned run leaves the previous response in place. stopFlag
	 * is checked only between steps, so one slow step is never interrupted; the method returns
	 * false when it gives up and true after storing the response.
	 */
	protected boolean makeMonitoringSnapshot(WebSocketSessionContext webSocketSessionContext, List<Object> stopFlag) {
		long interval = webSocketSessionContext.interval;
		long last = webSocketSessionContext.last;
		JsonNode request = webSocketSessionContext.request;
		Map<String, Object> response = new HashMap<>();

		int topCount = request.path(TOP_COUNT).asInt(5);

		// filter.instances, when it is a JSON array, becomes a set of instance ids; otherwise the
		// set is null and no helper filters by instance.
		JsonNode jsonNode = request.path(FILTER).path(INSTANCES);
		Set<String> instances;

		if (jsonNode instanceof ArrayNode) {
			instances = new TreeSet<>();

			Iterator<JsonNode> it = ((ArrayNode) jsonNode).elements();

			while (it.hasNext()) {
				instances.add(it.next().asText());
			}
		} else {
			instances = null;
		}

		if (!stopFlag.isEmpty()) {
			return false;
		}

		response.put(STANDARDTIME, last);

		if (!stopFlag.isEmpty()) {
			return false;
		}

		// Instance snapshots are not narrowed by the instance filter.
		response.put(INSTANCE, getInstanceSnapshots(last));

		if (!stopFlag.isEmpty()) {
			return false;
		}

		// Instance-level figures pass a null adapter id, so they cover transactions of every
		// adapter on the interface start and end lists.
		response.put(INSTANCE + "_" + TRAFFICIN, getTraffic(monitoringReceiver.interfaceStarts, monitoringReceiver.interfaceEnds, null, instances, interval, last));

		if (!stopFlag.isEmpty()) {
			return false;
		}

		response.put(INSTANCE + "_" + ACTIVE_TRANSACTION_IN, getActiveTransaction(monitoringReceiver.interfaceStarts, null, instances, topCount, last));

		if (!stopFlag.isEmpty()) {
			return false;
		}

		response.put(INSTANCE + "_" + FINISHED_TRANSACTION, getFinishedTransaction(monitoringReceiver.interfaceEnds, null, instances, interval, last));

		if (!stopFlag.isEmpty()) {
			return false;
		}

		// For each adapter id, inbound traffic comes from the interface lists and outbound traffic
		// from the service lists; active transactions of all adapters are concatenated into one
		// list per direction. The adapter keys appear in the response only when adapters is an
		// array.
		jsonNode = request.path(ADAPTERS);

		if (jsonNode instanceof ArrayNode) {
			List<TrafficSnapshot> adapterTrafficInList = new LinkedList<>();
			List<TrafficSnapshot> adapterTrafficOutList = new LinkedList<>();
			List<TransactionSnapshot> adapterActiveTransactionInList = new LinkedList<>();
			List<TransactionSnapshot> adapterActiveTransactionOutList = new LinkedList<>();
			String adapterId;
			Iterator<JsonNode> it = ((ArrayNode) jsonNode).elements();

			while (it.hasNext()) {
				adapterId = it.next().asText();

				if (!stopFlag.isEmpty()) {
					return false;
				}

				adapterTrafficInList.add(getTraffic(monitoringReceiver.interfaceStarts, monitoringReceiver.interfaceEnds, adapterId, instances, interval, last));

				if (!stopFlag.isEmpty()) {
					return false;
				}

				adapterTrafficOutList.add(getTraffic(monitoringReceiver.serviceStarts, monitoringReceiver.serviceEnds, adapterId, instances, interval, last));

				if (!stopFlag.isEmpty()) {
					return false;
				}

				adapterActiveTransactionInList.addAll(getActiveTransaction(monitoringReceiver.interfaceStarts, adapterId, instances, topCount, last));

				if (!stopFlag.isEmpty()) {
					return false;
				}

				adapterActiveTransactionOutList.addAll(getActiveTransaction(monitoringReceiver.serviceStarts, adapterId, instances, topCount, last));
			}

			response.put(ADAPTER + "_" + TRAFFICIN, adapterTrafficInList);
			response.put(ADAPTER + "_" + TRAFFICOUT, adapterTrafficOutList);
			response.put(ADAPTER + "_" + ACTIVE_TRANSACTION_IN, adapterActiveTransactionInList);
			response.put(ADAPTER + "_" + ACTIVE_TRANSACTION_OUT, adapterActiveTransactionOutList);
		}

		if (!stopFlag.isEmpty()) {
			return false;
		}

		jsonNode = request.path(CONNECTORS);

		if (jsonNode instanceof ArrayNode) {
			Map<String, Object> connectorPerfInfo = new HashMap<>();
			Collection<String> instanceObjects;
			String connectorId;
			JsonNode elementsNode;
			JsonNode instanceArray;
			Iterator<JsonNode> it = ((ArrayNode) jsonNode).elements();

			while (it.hasNext()) {
				elementsNode = it.next();

				// get returns null for a missing field, so an element without connectorId throws
				// here and fails the whole snapshot.
				connectorId = elementsNode.get("connectorId").asText();
				instanceArray = elementsNode.get("instanceIds");

				instanceObjects = null;

				// A missing or non-array instanceIds leaves instanceObjects null, and null is what
				// is passed on to the connector lookup.
				if (instanceArray instanceof ArrayNode) {
					instanceObjects = new LinkedList<>();

					Iterator<JsonNode> iterator = ((ArrayNode) instanceArray).elements();
					while (iterator.hasNext()) {
						instanceObjects.add(iterator.next().asText());
					}
				}

				if (!stopFlag.isEmpty()) {
					return false;
				}

				connectorPerfInfo.put(connectorId, getConnectorSnapshots(connectorId, instanceObjects, last));
			}

			response.put(CONNECTOR, connectorPerfInfo);
		}

		if (!stopFlag.isEmpty()) {
			return false;
		}

		jsonNode = request.path(QUEUES);

		if (jsonNode instanceof ArrayNode) {
			Map<String, Object> queuePerfInfo = new HashMap<>();
			Collection<String> instanceObjects;
			String queueId;
			JsonNode elementsNode;
			JsonNode instanceArray;
			Iterator<JsonNode> it = ((ArrayNode) jsonNode).elements();

			while (it.hasNext()) {
				elementsNode = it.next();

				// Same element layout as connectors, keyed by queueId instead.
				queueId = elementsNode.get("queueId").asText();
				instanceArray = elementsNode.get("instanceIds");

				instanceObjects = null;

				if (instanceArray instanceof ArrayNode) {
					instanceObjects = new LinkedList<>();

					Iterator<JsonNode> iterator = ((ArrayNode) instanceArray).elements();
					while (iterator.hasNext()) {
						instanceObjects.add(iterator.next().asText());
					}
				}

				if (!stopFlag.isEmpty()) {
					return false;
				}

				queuePerfInfo.put(queueId, getQueueSnapshots(queueId, instanceObjects, last));
			}

			response.put(QUEUE, queuePerfInfo);
		}

		if (!stopFlag.isEmpty()) {
			return false;
		}

		jsonNode = request.path(THREADS);

		if (jsonNode instanceof ArrayNode) {
			Map<String, Object> threadPerfInfo = new HashMap<>();
			Collection<String> instanceObjects;
			String threadId;
			JsonNode elementsNode;
			JsonNode instanceArray;
			Iterator<JsonNode> it = ((ArrayNode) jsonNode).elements();

			while (it.hasNext()) {
				elementsNode = it.next();

				// Same element layout as connectors, keyed by threadId instead.
				threadId = elementsNode.get("threadId").asText();
				instanceArray = elementsNode.get("instanceIds");

				instanceObjects = null;

				if (instanceArray instanceof ArrayNode) {
					instanceObjects = new LinkedList<>();

					Iterator<JsonNode> iterator = ((ArrayNode) instanceArray).elements();
					while (iterator.hasNext()) {
						instanceObjects.add(iterator.next().asText());
					}
				}

				if (!stopFlag.isEmpty()) {
					return false;
				}

				threadPerfInfo.put(threadId, getThreadPoolSnapshots(threadId, instanceObjects, last));
			}

			response.put(THREAD, threadPerfInfo);
		}

		if (!stopFlag.isEmpty()) {
			return false;
		}

		jsonNode = request.path(EXTERNAL_LINE);

		// Type 2 is the highest status code getExternalLineSnapshots produces, so every external
		// line is included whatever its status.
		if (jsonNode.asBoolean()) {
			response.put(EXTERNAL_LINE, getExternalLineSnapshots(2, last));
		}

		// Notice messages are included in every completed response, filtered by the same instance
		// set.
		response.put(NOTICE_MESSAGE, getNoticeMessages(instances, interval, last));

		webSocketSessionContext.response = response;

		long curr = System.currentTimeMillis();

		// Because last is roughly the start time of this run, this warns when building took longer
		// than the budget sendMessage waits for.
		if ((curr - last) > MAKE_SNAPSHOT_TIME) {
			if (logger.isWarnEnabled()) {
				logger.warn("makeMonitoringSnapshot WebSocketSession : " + webSocketSessionContext.webSocketSession.getId() + 
						", webSocketSessionContext.last : " + PatternUtils.dateFormatConverter.format(last) + ", term : " + (curr - last));
			}
		}

		return true;
	}

	/**
	 * Returns every instance snapshot at or after timestamp minus the receiver's snapshot limit,
	 * ordered by instance id. Older ones are removed from the receiver's set as they are met. The
	 * times are compared as formatted strings, so the order holds only as far as that format's
	 * text sorts chronologically.
	 */
	protected List<InstanceSnapshot> getInstanceSnapshots(long timestamp) {
		List<InstanceSnapshot> instanceSnapshots = new LinkedList<>();
		String dateTime = PatternUtils.dateFormatConverter.format(timestamp - monitoringReceiver.getSnapshotLimit());

		// Iterating a sorted copy of the keys keeps removals inside the loop from disturbing the
		// key iteration, and gives the output its instance-id order.
		for (String instanceId : new TreeSet<>(monitoringReceiver.instanceSnapshotSet.keySet())) {
			for (InstanceSnapshot instanceSnapshot : monitoringReceiver.instanceSnapshotSet.get(instanceId, null)) {
				if (0 < dateTime.compareTo(instanceSnapshot.getSnapshotDateTime())) {
					monitoringReceiver.instanceSnapshotSet.remove(instanceSnapshot.getInstanceId(), null);
				} else {
					instanceSnapshots.add(instanceSnapshot);
				}
			}
		}

		return instanceSnapshots;
	}

	/**
	 * Builds per-second traffic figures for the window [timestamp - interval, timestamp),
	 * optionally narrowed to one adapter and a set of instances. Completions are read from the end
	 * list and starts and active counts from the start list.
	 */
	protected TrafficSnapshot getTraffic(TransactionSnapshotList transactionSnapshotStart, TransactionSnapshotList transactionSnapshotEnd, String adapterId, Set<String> instanceIds,
			long interval, long timestamp) {
		TrafficSnapshot trafficSnapshot = new TrafficSnapshot();

		if (null != adapterId) {
			trafficSnapshot.setAdapterId(adapterId);
		}

		int rps = 0;
		int activeShort = 0;
		int activeMiddle = 0;
		int activeLong = 0;
		int timeout = 0;
		int error = 0;
		int success = 0;
		int successShort = 0;
		int successMiddle = 0;
		int successLong = 0;
		int elapsedMin = 0;
		int elapsedMax = 0;
		long elapsedAvg = 0;

		long timestampEnd = timestamp - interval;

		// Returning -1 for a snapshot older than the window ends the backward walk there, which
		// assumes the list runs in timestamp order. Snapshots at or after timestamp, or outside
		// the instance or adapter filter, are skipped.
		TransactionSnapshotFilter filter = new TransactionSnapshotFilter() {
			@Override
			public int test(TransactionSnapshot transactionSnapshot) {
				if (transactionSnapshot.getSnapshotTimestamp() < timestampEnd) {
					return -1;
				} else if (transactionSnapshot.getSnapshotTimestamp() >= timestamp) {
					return 1;
				} else if (null != instanceIds && !instanceIds.contains(transactionSnapshot.getInstanceId())) {
					return 1;
				} else if (null != adapterId && !adapterId.equals(transactionSnapshot.getAdapterId())) {
					return 1;
				}

				return 0;
			}
		};

		for (TransactionSnapshot transactionSnapshot : getPrevList(transactionSnapshotEnd, filter, -1)) {
			// Outcomes are exclusive and checked in order: timeout, then error, then done. A
			// completion taking longer than the middle threshold counts as long, one taking longer
			// than the short threshold as middle, and any other as short.
			if ('Y' == transactionSnapshot.getTimeoutYn()) {
				timeout++;
				continue;
			}

			if ('Y' == transactionSnapshot.getErrorYn()) {
				error++;
				continue;
			}

			if ('Y' == transactionSnapshot.getDoneYn()) {
				success++;

				int elapsed = transactionSnapshot.getElapsedTime();

				if (monitoringReceiver.getTransactionThresholdMiddle() < elapsed) {
					successLong++;
				} else if (monitoringReceiver.getTransactionThresholdShort() < elapsed) {
					successMiddle++;
				} else {
					successShort++;
				}

				if (0 <= elapsed) {
					elapsedAvg += elapsed;

					// An elapsedMin of 0 is treated as not yet set.
					if ((elapsed < elapsedMin) || (0 == elapsedMin)) {
						elapsedMin = elapsed;
					}

					if (elapsed > elapsedMax) {
						elapsedMax = elapsed;
					}
				}
			}
		}

		// This filter has no time bounds, so the walk covers the whole start list: starts inside
		// the window feed rps, and unfinished ones of any age feed the active counts.
		filter = new TransactionSnapshotFilter() {
			@Override
			public int test(TransactionSnapshot transactionSnapshot) {
				if (null != instanceIds && !instanceIds.contains(transactionSnapshot.getInstanceId())) {
					return 1;
				} else if (null != adapterId && !adapterId.equals(transactionSnapshot.getAdapterId())) {
					return 1;
				}

				return 0;
			}
		};

		for (TransactionSnapshot transactionSnapshot : getPrevList(transactionSnapshotStart, filter, -1)) {
			long time = transactionSnapshot.getSnapshotTimestamp();

			if (time >= timestampEnd) {
				if (time < timestamp) {
					rps++;
				}
			}

			if ('N' == transactionSnapshot.getDoneYn()) {
				// The age of an unfinished transaction is measured from its start snapshot to the
				// standard time and bucketed with the same thresholds as completions.
				int elapsed = (int) (timestamp - transactionSnapshot.getSnapshotTimestamp());

				if (monitoringReceiver.getTransactionThresholdMiddle() < elapsed) {
					activeLong++;
				} else if (monitoringReceiver.getTransactionThresholdShort() < elapsed) {
					activeMiddle++;
				} else {
					activeShort++;
				}
			}
		}

		// Counts become per-second rates rounded up: with interval 5000 the divisor is 5, so 12
		// starts give (12 + 4) / 5 = 3.
		int second = (int) (interval / 1000);

		trafficSnapshot.setRps((rps + second - 1) / second);
		trafficSnapshot.setActiveShort(activeShort);
		trafficSnapshot.setActiveMiddle(activeMiddle);
		trafficSnapshot.setActiveLong(activeLong);

		trafficSnapshot.setTps((success + second - 1) / second);
		trafficSnapshot.setTpsLong((successLong + second - 1) / second);
		trafficSnapshot.setTpsMiddle((successMiddle + second - 1) / second);
		trafficSnapshot.setTpsShort((successShort + second - 1) / second);

		// success is reported as the same rounded rate as tps.
		trafficSnapshot.setSuccess(trafficSnapshot.getTps());
		trafficSnapshot.setError((error + second - 1) / second);
		trafficSnapshot.setTimeout((timeout + second - 1) / second);

		trafficSnapshot.setElapsedMin(elapsedMin);
		// The average is an integer mean over successful transactions, and 0 when there were none.
		trafficSnapshot.setElapsedAvg(0 < success ? (elapsedAvg / success) : 0);
		trafficSnapshot.setElapsedMax(elapsedMax);

		return trafficSnapshot;
	}

	/**
	 * Walks the start list forward and keeps unfinished transactions that match the adapter and
	 * instance filters. It writes their age at timestamp into each snapshot object, so the
	 * receiver's shared entries are changed in place.
	 */
	protected List<TransactionSnapshot> getActiveTransaction(TransactionSnapshotList transactionSnapshotStart, String adapterId, Set<String> instanceIds, int count, long timestamp) {
		List<TransactionSnapshot> list = new ArrayList<>(count);

		Iterator<TransactionSnapshot> it = transactionSnapshotStart.nextIterator();

		while (it.hasNext()) {
			TransactionSnapshot transactionSnapshot = it.next();

			if ('Y' == transactionSnapshot.getDoneYn()) {
				continue;
			}

			if (null != instanceIds && !instanceIds.contains(transactionSnapshot.getInstanceId())) {
				continue;
			}

			if (null != adapterId && !adapterId.equals(transactionSnapshot.getAdapterId())) {
				continue;
			}

			transactionSnapshot.setElapsedTime((int) (timestamp - transactionSnapshot.getSnapshotTimestamp()));

			// Elapsed type becomes 'L' above the middle threshold and 'M' above the short one;
			// shorter ones keep whatever type they already had.
			if (monitoringReceiver.getTransactionThresholdMiddle() < transactionSnapshot.getElapsedTime()) {
				transactionSnapshot.setElapsedType('L');
			} else if (monitoringReceiver.getTransactionThresholdShort() < transactionSnapshot.getElapsedTime()) {
				transactionSnapshot.setElapsedType('M');
			}

			list.add(transactionSnapshot);
		}

		return list;
	}

	/**
	 * Returns completions from the window [timestamp - interval, timestamp) that match the
	 * filters, classified with the same thresholds as getActiveTransaction.
	 */
	protected List<TransactionSnapshot> getFinishedTransaction(TransactionSnapshotList transactionSnapshotEnd, String adapterId, Set<String> instanceIds, long interval, long timestamp) {
		long timestampEnd = timestamp - interval;

		TransactionSnapshotFilter filter = new TransactionSnapshotFilter() {
			@Override
			public int test(TransactionSnapshot transactionSnapshot) {
				if (transactionSnapshot.getSnapshotTimestamp() < timestampEnd) {
					return -1;
				} else if (transactionSnapshot.getSnapshotTimestamp() >= timestamp) {
					return 1;
				} else if (null != instanceIds && !instanceIds.contains(transactionSnapshot.getInstanceId())) {
					return 1;
				} else if (null != adapterId && !adapterId.equals(transactionSnapshot.getAdapterId())) {
					return 1;
				}

				return 0;
			}
		};

		List<TransactionSnapshot> list = new ArrayList<>();

		for (TransactionSnapshot transactionSnapshot : getPrevList(transactionSnapshotEnd, filter, -1)) {
			if (monitoringReceiver.getTransactionThresholdMiddle() < transactionSnapshot.getElapsedTime()) {
				transactionSnapshot.setElapsedType('L');
			} else if (monitoringReceiver.getTransactionThresholdShort() < transactionSnapshot.getElapsedTime()) {
				transactionSnapshot.setElapsedType('M');
			}

			list.add(transactionSnapshot);
		}

		// getPrevList yields newest first; reversing puts the list in oldest-first order.
		Collections.reverse(list);

		return list;
	}

	// Walks backwards; a negative filter result stops, a positive one skips, zero keeps
	protected List<TransactionSnapshot> getPrevList(TransactionSnapshotList transactionSnapshotList, TransactionSnapshotFilter filter, int count) {
		List<TransactionSnapshot> list = new LinkedList<>();

		int size = 0;

		Iterator<TransactionSnapshot> it = transactionSnapshotList.prevIterator();

		while (it.hasNext()) {
			TransactionSnapshot transactionSnapshot = it.next();
			int ret = filter.test(transactionSnapshot);

			if (0 > ret) {
				break;
			}

			if (0 != ret) {
				continue;
			}

			list.add(transactionSnapshot);

			if (0 < count) {
				if (++size >= count) {
					break;
				}
			}
		}

		return list;
	}

	/**
	 * Returns the connector's snapshots from the last snapshot-limit period. For an older
	 * snapshot, the connector's whole entry is removed once the Connector row is gone from the
	 * meta database, and that instance's entry once the Instance row is gone. Older snapshots
	 * whose rows still exist stay in the receiver but are not returned.
	 */
	protected Collection<ConnectorSnapshot> getConnectorSnapshots(String connectorId, Collection<String> instanceIds, long timestamp) {
		List<ConnectorSnapshot> connectorSnapshots = new LinkedList<>();
		String dateTime = PatternUtils.dateFormatConverter.format(timestamp - monitoringReceiver.getSnapshotLimit());

		for (ConnectorSnapshot connectorSnapshot : monitoringReceiver.connectorSnapshotSet.get(connectorId, instanceIds)) {
			if (0 < dateTime.compareTo(connectorSnapshot.getSnapshotDateTime())) {
				if (null == metaHibernateTemplate.get(Connector.class, connectorSnapshot.getConnectorId())) {
					monitoringReceiver.connectorSnapshotSet.remove(connectorId, null);
				}

				if (null == metaHibernateTemplate.get(Instance.class, connectorSnapshot.getInstanceId())) {
					monitoringReceiver.connectorSnapshotSet.remove(connectorId, connectorSnapshot.getInstanceId());
				}
			} else {
				connectorSnapshots.add(connectorSnapshot);
			}
		}

		return connectorSnapshots;
	}

	protected Collection<QueueSnapshot> getQueueSnapshots(String queueId, Collection<String> instanceIds, long timestamp) {
		List<QueueSnapshot> queueSnapshots = new LinkedList<>();
		String dateTime = PatternUtils.dateFormatConverter.format(timestamp - monitoringReceiver.getSnapshotLimit());

		for (QueueSnapshot queueSnapshot : monitoringReceiver.queueSnapshotSet.get(queueId, instanceIds)) {
			if (0 < dateTime.compareTo(queueSnapshot.getSnapshotDateTime())) {
				// Whether a queue still exists is checked by looking up an Adapter row with the
				// queue id.
				if (null == metaHibernateTemplate.get(Adapter.class, queueSnapshot.getQueueId())) {
					monitoringReceiver.queueSnapshotSet.remove(queueId, null);
				}

				if (null == metaHibernateTemplate.get(Instance.class, queueSnapshot.getInstanceId())) {
					monitoringReceiver.queueSnapshotSet.remove(queueId, queueSnapshot.getInstanceId());
				}
			} else {
				queueSnapshots.add(queueSnapshot);
			}
		}

		return queueSnapshots;
	}

	/**
	 * Same pruning rule as getConnectorSnapshots, checking ThreadPool rows instead of Connector
	 * rows.
	 */
	protected Collection<ThreadPoolSnapshot> getThreadPoolSnapshots(String threadPoolId, Collection<String> instanceIds, long timestamp) {
		List<ThreadPoolSnapshot> threadPoolSnapshots = new LinkedList<>();
		String dateTime = PatternUtils.dateFormatConverter.format(timestamp - monitoringReceiver.getSnapshotLimit());

		for (ThreadPoolSnapshot threadPoolSnapshot : monitoringReceiver.threadPoolSnapshotSet.get(threadPoolId, instanceIds)) {
			if (0 < dateTime.compareTo(threadPoolSnapshot.getSnapshotDateTime())) {
				if (null == metaHibernateTemplate.get(ThreadPool.class, threadPoolSnapshot.getThreadPoolId())) {
					monitoringReceiver.threadPoolSnapshotSet.remove(threadPoolId, null);
				}

				if (null == metaHibernateTemplate.get(Instance.class, threadPoolSnapshot.getInstanceId())) {
					monitoringReceiver.threadPoolSnapshotSet.remove(threadPoolId, threadPoolSnapshot.getInstanceId());
				}
			} else {
				threadPoolSnapshots.add(threadPoolSnapshot);
			}
		}

		return threadPoolSnapshots;
	}

	/**
	 * Loads all ExternalLine rows and counts their connectors by line mode: 'I' read, 'O' write,
	 * 'B' both; other modes are not counted. type is the highest status code kept, so 0 keeps only
	 * errored lines and 2 keeps all of them.
	 */
	protected List<ExternalLineSnapshot> getExternalLineSnapshots(int type, long timestamp) {
		List<ExternalLineSnapshot> externalLineSnapshots = new LinkedList<>();
		List<ExternalLine> list = (List<ExternalLine>) metaHibernateTemplate.findByCriteria(DetachedCriteria.forClass(ExternalLine.class));

		try {
			for (ExternalLine externalLine : list) {
				int readActive = 0;
				int readTotal = 0;
				int bothActive = 0;
				int bothTotal = 0;
				int writeActive = 0;
				int writeTotal = 0;

				for (ExternalConnector externalConnector : externalLine.getExternalConnectors()) {
					switch (externalConnector.getLineMode()) {
						case 'I':
							readTotal++;

							if (isActiveExternalConnector(externalConnector, timestamp)) {
								readActive++;
							}

							break;
						case 'O':
							writeTotal++;

							if (isActiveExternalConnector(externalConnector, timestamp)) {
								writeActive++;
							}

							break;
						case 'B':
							bothTotal++;

							if (isActiveExternalConnector(externalConnector, timestamp)) {
								bothActive++;
							}

							break;
					}
				}

				// Status starts at 2 (Normal). It becomes 0 (Error) when read-capable connectors
				// exist but none is active, or write-capable ones exist but none is active.
				// Otherwise it becomes 1 (Warn) if any mode has an inactive connector; for example
				// I 1 of 2 active and O 1 of 1 active gives 1.
				int statusCode = 2;

				if ((0 < (readTotal + bothTotal)) && (0 >= (readActive + bothActive))) {
					statusCode = 0;
				}

				if ((0 < (bothTotal + writeTotal)) && (0 >= (bothActive + writeActive))) {
					statusCode = 0;
				}

				if (0 < statusCode) {
					if ((readActive != readTotal) || (bothActive != bothTotal) || (writeActive != writeTotal)) {
						statusCode = 1;
					}
				}

				if (type < statusCode) {
					continue;
				}

				ExternalLineSnapshot externalLineSnapshot = new ExternalLineSnapshot();

				externalLineSnapshot.setExternalLineId(externalLine.getExternalLineId());
				externalLineSnapshot.setExternalLineName(externalLine.getExternalLineName());

				switch (statusCode) {
					case 0:
						externalLineSnapshot.setStatus("Error");
						break;
					case 1:
						externalLineSnapshot.setStatus("Warn");
						break;
					case 2:
						externalLineSnapshot.setStatus("Normal");
						break;
				}

				externalLineSnapshot.setActive(readActive + bothActive + writeActive);
				externalLineSnapshot.setTotal(readTotal + bothTotal + writeTotal);

				externalLineSnapshot.setExternalLine(externalLine);
				externalLineSnapshot.setStatusCode(statusCode);

				externalLineSnapshots.add(externalLineSnapshot);
			}
		} finally {
			// Sorting in finally orders whatever was collected even when the loop throws, though
			// the exception still propagates. The order is status code (errors first), then
			// display order, then line id.
			Collections.sort(externalLineSnapshots, new Comparator<ExternalLineSnapshot>() {
				@Override
				public int compare(ExternalLineSnapshot o1, ExternalLineSnapshot o2) {
					int ret = o1.getStatusCode() - o2.getStatusCode();

					if (0 != ret) {
						return ret;
					}

					ret = o1.getExternalLine().getDisplayOrder() - o2.getExternalLine().getDisplayOrder();

					if (0 != ret) {
						return ret;
					}

					return o1.getExternalLine().getExternalLineId().compareTo(o2.getExternalLine().getExternalLineId());
				}
			});
		}

		return externalLineSnapshots;
	}

	/**
	 * Returns notices in [timestamp - interval, timestamp) that match the instance filter. Older
	 * ones are skipped, and the loop stops at the first notice at or after the end, which assumes
	 * the receiver keeps notices in time order.
	 */
	protected List<NoticeMessage> getNoticeMessages(Set<String> instanceIds, long interval, long timestamp) {
		LinkedList<NoticeMessage> list = new LinkedList<NoticeMessage>();

		String dateTimeStart = PatternUtils.dateFormatConverter.format(timestamp - interval);
		String dateTimeEnd = PatternUtils.dateFormatConverter.format(timestamp);

		Iterator<NoticeMessage> it = monitoringReceiver.noticeMessages.iterator();

		while (it.hasNext()) {
			NoticeMessage noticeMessage = it.next();

			if (0 < dateTimeStart.compareTo(noticeMessage.getNoticeDateTime())) {
				continue;
			}

			if (0 >= dateTimeEnd.compareTo(noticeMessage.getNoticeDateTime())) {
				break;
			}

			if (null != instanceIds && !instanceIds.contains(noticeMessage.getInstanceId())) {
				continue;
			}

			list.add(noticeMessage);
		}

		return list;
	}

	/**
	 * A connector counts as active when any of its snapshots within the snapshot limit has status
	 * Warn or Normal. Any failure is logged and the result found so far is returned.
	 */
	protected boolean isActiveExternalConnector(ExternalConnector externalConnector, long timestamp) {
		boolean actived = false;

		try {
			String dateTime = PatternUtils.dateFormatConverter.format(timestamp - monitoringReceiver.getSnapshotLimit());

			for (ConnectorSnapshot connectorSnapshot : monitoringReceiver.connectorSnapshotSet.get(externalConnector.getPk().getConnectorId(), null)) {
				if (0 >= dateTime.compareTo(connectorSnapshot.getSnapshotDateTime())) {
					switch (connectorSnapshot.getStatus()) {
						case "Warn":
						case "Normal":
							actived = true;
							break;
					}
				}
			}
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
		}

		return actived;
	}
}
