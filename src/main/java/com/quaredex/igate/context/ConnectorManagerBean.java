/*
 * Keeps a registry of live connector objects keyed by connector id and drives their lifecycle from
 * metadata read through Hibernate. load reads a Connector record, checks that it is deployed on
 * this instance, flags cipher properties, and either builds the class named by "connector.class"
 * through reflection or reconfigures the running object in place. start, stop, block, interrupt,
 * dump and the snapshot methods act on entries already in the map. startUp schedules runCheck once
 * a second, loads every connector deployed here, then starts the connectors in three phases:
 * outbound-only, then bidirectional, then inbound-only. shutdown stops them in the reverse order,
 * waits on each phase with a time budget, and then empties the map.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.connector.ConnectorManager;
import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ConnectorDeploy;
import com.quaredex.igate.repository.meta.ConnectorDeployPK;
import com.quaredex.igate.repository.meta.ConnectorProperty;
import com.quaredex.igate.repository.mnt.ConnectorSnapshot;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.igate.util.logging.LogManager;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.util.ClassUtils;

public class ConnectorManagerBean implements ConnectorManager {

	/**
	 * Uses the runtime class, so a subclass logs under its own category.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;

	@Autowired
	protected IGateInstance iGateInstance;

	/**
	 * Concurrent so that runCheck and the snapshot methods can iterate while load and unload
	 * change entries; they iterate over array copies of the values.
	 */
	private Map<String, AbstractConnector> connectorMap = new ConcurrentHashMap<>();

	/**
	 * Handle to the once-a-second runCheck task; startUp replaces it and shutdown cancels it.
	 */
	private ScheduledFuture<?> scheduledFuture;

	@Override
	@SuppressWarnings("unchecked")
	public void load(String connectorId) throws IGateException {
		// Spring's ClassUtils.forName with a null loader falls back to the thread context loader,
		// so this line decides where the "connector.class" name below is resolved.
		Thread.currentThread().setContextClassLoader(iGateInstance.getClass().getClassLoader());
		iGateInstance.verifyExpired();

		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0031", "[IGCM0031] Loading the {0}", connectorId);
		}

		// HibernateTemplate.get returns null when no row exists, which is reported as EGCM0033.
		Connector connector = hibernateTemplate.get(Connector.class, connectorId);

		if (null == connector) {
			IGateException ex = new IGateException("EGCM0033",
					"[EGCM0033] There is not exists {1} on {0}", ClassUtils.getShortName(Connector.class), connectorId);

			if (logger.isErrorEnabled()) {
				logger.error(ex.getMessage(), ex);
			}

			throw ex;
		}

		// A deploy row keyed by (connectorId, this instance id) must exist, so a connector
		// deployed only on other instances is rejected here.
		if (false == connector.getConnectorDeploy().containsKey(new ConnectorDeployPK(connectorId, iGateInstance.getInstanceId()))) {
			IGateException ex = new IGateException("EGRT0060",
					"[EGRT0060] The connector {0} is not deployed", connectorId);

			if (logger.isErrorEnabled()) {
				logger.error(ex.getMessage(), ex);
			}

			throw ex;
		}

		// Each property is matched to a catalogue Property keyed ("Property.Connector." + type,
		// property key); for type X and key "password" the key is ("Property.Connector.X",
		// "password"). The cipher flag is set when that entry has cipherYn 'Y' and is never
		// cleared here, and no lookup happens when the type is blank.
		if (StringUtils.isBlank(connector.getConnectorType()) == false) {
			for (ConnectorProperty connectorProperty : connector.getConnectorProperty().values()) {
				Property property = hibernateTemplate.get(Property.class, new PropertyPK("Property.Connector." + connector.getConnectorType(), connectorProperty.getPk().getPropertyKey()));

				if (null != property && 'Y' == property.getCipherYn()) {
					connectorProperty.setCipher(true);
				}
			}
		}

		Adapter adapter = AdapterManagerBean.getInstance().get(connector.getAdapterId());

		// Sets the level of the per-connector log category "com.quaredex.igate.connector.<id>".
		LogManager.setLevel("com.quaredex.igate.connector." + connectorId, connector.getConnectorLogLevel().trim());

		AbstractConnector abstractConnector = connectorMap.get(connectorId);

		// A new object is built only when none is registered or the old one is Down; a connector
		// in any other state keeps running and gets setConfig below.
		if (null == abstractConnector
				|| com.quaredex.igate.connector.Connector.Status.Down == abstractConnector.getStatus(false)) {
			Constructor<AbstractConnector> constructor;

			try {
				// The class needs a public (Connector, Adapter) constructor. A missing property,
				// an unknown class or a throwing constructor all end up as EGRT0061.
				constructor = (Constructor<AbstractConnector>)
						ClassUtils.forName(connector.getProperty("connector.class", (String)null), null).getConstructor(Connector.class, Adapter.class);

				abstractConnector = constructor.newInstance(connector, adapter);

				// The object is stored under the id it reports, while every lookup in this class
				// uses the requested connectorId.
				connectorMap.put(abstractConnector.getId(), abstractConnector);
			} catch (Throwable th) {
				IGateException ex = new IGateException(th, "EGRT0061",
						"[EGRT0061] Fail to create the connector {0}", connectorId);

				if (logger.isErrorEnabled()) {
					logger.error(ex.getMessage(), ex);
				}

				throw ex;
			}
		}
		else {
			abstractConnector.setConfig(connector, adapter);
		}
	}

	@Override
	public String dump(String connectorId) throws IGateException {
		Thread.currentThread().setContextClassLoader(iGateInstance.getClass().getClassLoader());

		AbstractConnector abstractConnector = connectorMap.get(connectorId);
		String dump;

		if (null != abstractConnector) {
			dump = abstractConnector.toValueObject(new ValueObject()).dump();

			if (logger.isFatalEnabled()) {
				MessageLog.fatal(logger, "IGCM0034", "[IGCM0034] Dump the {0}(Hit Ratio={2})\n{1}", new Object[] { connectorId, dump, "" });
			}
		} else {
			dump = StringUtils.EMPTY;
		}

		return dump;
	}

	@Override
	public void unload(String connectorId) throws IGateException {
		Thread.currentThread().setContextClassLoader(iGateInstance.getClass().getClassLoader());

		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0032", "[IGCM0032] Unloading the {0}", connectorId);
		}

		AbstractConnector connector = connectorMap.get(connectorId);

		if (null != connector) {
			if (com.quaredex.igate.connector.Connector.Status.Down != connector.getStatus(false)) {
				IGateException ex = new IGateException("EGCM0038",
						"[EGCM0038] Not downed connector {0} ", connectorId);

				if (logger.isErrorEnabled()) {
					logger.error(ex.getMessage(), ex);
				}

				throw ex;
			}

			connectorMap.remove(connectorId);
		}
	}

	/**
	 * Reloads the metadata first, so a Down connector is rebuilt and a running one is reconfigured
	 * before start is called on it.
	 */
	public void start(String connectorId) throws IGateException {
		Thread.currentThread().setContextClassLoader(iGateInstance.getClass().getClassLoader());

		iGateInstance.verifyExpired();
		load(connectorId);

		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGRT0066", "[IGRT0066] The connector {0} is starting", connectorId);
		}

		try {
			getConnector(connectorId, true).start();
		} catch (Throwable th) {
			if (logger.isErrorEnabled()) {
				logger.error(th.getMessage(), th);
			}

			throw th;
		}
	}

	/**
	 * Unlike getSnapshots, this stamps the current time as well as the instance id; it returns
	 * null when the connector is not loaded.
	 */
	public ConnectorSnapshot getSnapshot(String connectorId) throws IGateException {
		Thread.currentThread().setContextClassLoader(iGateInstance.getClass().getClassLoader());

		AbstractConnector connector = connectorMap.get(connectorId);

		if (null != connector) {
			ConnectorSnapshot connectorSnapshot = connector.getSnapshot();

			connectorSnapshot.setSnapshotDateTime(PatternUtils.dateFormatConverter.format(System.currentTimeMillis()));
			connectorSnapshot.setInstanceId(iGateInstance.getInstanceId());

			return connectorSnapshot;
		}

		return null;
	}

	/**
	 * An unknown id throws EGCM0033. Only outbound connectors are blocked or unblocked, and any
	 * other type is accepted without effect.
	 */
	public void block(String connectorId, boolean block) throws IGateException {
		Thread.currentThread().setContextClassLoader(iGateInstance.getClass().getClassLoader());

		if (logger.isInfoEnabled()) {
			if (block) {
				MessageLog.info(logger, "TGRT0085", "[TGRT0085] The connector {0} is blocking", connectorId);
			} else {
				MessageLog.info(logger, "TGRT0086", "[TGRT0086] The connector {0} is unblocking", connectorId);
			}
		}

		try {
			AbstractConnector connector = getConnector(connectorId, true);

			if (connector instanceof IOutBoundConnector) {
				if (block) {
					((IOutBoundConnector)connector).block();
				} else {
					((IOutBoundConnector)connector).unblock();
				}
			}
		} catch (Throwable th) {
			if (logger.isErrorEnabled()) {
				logger.error(th.getMessage(), th);
			}

			throw th;
		}
	}

	/**
	 * An unknown id throws EGCM0033; only outbound connectors are interrupted.
	 */
	public void interrupt(String connectorId) throws IGateException {
		Thread.currentThread().setContextClassLoader(iGateInstance.getClass().getClassLoader());

		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGRT0075", "[IGRT0075] The connector {0} is interrupting", connectorId);
		}

		try {
			AbstractConnector connector = getConnector(connectorId, true);

			if (connector instanceof IOutBoundConnector) {
				((IOutBoundConnector)connector).interrupt();
			}
		} catch (Throwable th) {
			if (logger.isErrorEnabled()) {
				logger.error(th.getMessage(), th);
			}

			throw th;
		}
	}

	/**
	 * Does nothing when the id is not loaded; force is passed through unchanged.
	 */
	public void stop(String connectorId, boolean force) throws IGateException {
		Thread.currentThread().setContextClassLoader(iGateInstance.getClass().getClassLoader());

		AbstractConnector connector = connectorMap.get(connectorId);

		if (null != connector) {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IGRT0068", "[IGRT0068] The connector {0} is stopping", connectorId);
			}

			try {
				connector.stop(force);
			} catch (Throwable th) {
				if (logger.isErrorEnabled()) {
					logger.error(th.getMessage(), th);
				}

				throw th;
			}
		}
	}

	/**
	 * With required false an unknown id yields null instead of EGCM0033.
	 */
	public AbstractConnector getConnector(String connectorId, boolean required) throws IGateException {
		AbstractConnector connector = connectorMap.get(connectorId);

		if (null == connector && required) {
			throw new IGateException("EGCM0033", "[EGCM0033] There is not exists {1} on {0}", ClassUtils.getShortName(Connector.class), connectorId);
		}

		return connector;
	}

	@SuppressWarnings("unchecked")
	public void startUp() {
		// Cancels an earlier schedule, so calling startUp again does not leave two check loops
		// running.
		if (null != scheduledFuture && scheduledFuture.isDone() == false) {
			scheduledFuture.cancel(true);
		}

		// In local debug mode nothing is scheduled, loaded or started; only the Initialized
		// message is logged.
		if (false == IGateInstance.isLocalDebug()) {
			scheduledFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> runCheck(), 0, 1, TimeUnit.SECONDS);

			DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ConnectorDeploy.class);
			detachedCriteria.add(Restrictions.eq("pk.instanceId", iGateInstance.getInstanceId()));

			for (ConnectorDeploy connectorDeploy : (List<ConnectorDeploy>)hibernateTemplate.findByCriteria(detachedCriteria)) {
				try {
					load(connectorDeploy.getPk().getConnectorId());
				} catch (Throwable th) {
					// A failed load is handed to ExceptionManager, so the remaining deployments
					// still load.
					ExceptionManager.handleException(th);
				}
			}

			{
				List<Future<?>> started = new LinkedList<>();
				long start = System.currentTimeMillis();
				// Wait budget in milliseconds for each phase, taken from the system property
				// igate.connector.wait.start.
				long timeout = Long.getLong("igate.connector.wait.start", 3000L);

				// Outbound-only connectors first, then bidirectional, then inbound-only
				AbstractConnector[] conns = connectorMap.values().toArray(new AbstractConnector[connectorMap.size()]);
				for (AbstractConnector con : conns) {
					// Connectors whose isStart is false are loaded but not started.
					if (con.isStart() == false) {
						continue;
					}

					if (con.isInbound() == false && con.isOutbound()) {
						started.add(ThreadPoolManager.executorService.submit(() -> {
							try {
								// Failures are caught inside the task, so future.get below fails
								// only on a timeout, an interrupt or a cancellation.
								con.start();
							} catch (Throwable th) {
								if (logger.isErrorEnabled()) {
									logger.error(th.getMessage(), th);
								}

								ExceptionManager.handleException(th);
							}
						}));
					}
				}

				// The budget is shared across the futures: with 3000 ms, if the first future takes
				// 1200 ms the next gets 1800. On the first timeout the loop stops waiting, and the
				// remaining tasks keep running unawaited.
				for (Future<?> future : started) {
					try {
						future.get(timeout, TimeUnit.MILLISECONDS);
					} catch (Throwable th) {
						if (logger.isWarnEnabled()) {
							logger.warn(th.getMessage(), th);
						}

						break;
					}

					long end = System.currentTimeMillis();
					timeout -= end - start;
					start = end;
				}

				started.clear();
				start = System.currentTimeMillis();
				// Resets the budget, so the bidirectional phase gets its own full wait.
				timeout = Long.getLong("igate.connector.wait.start", 3000L);

				for (AbstractConnector con : conns) {
					if (con.isStart() == false) {
						continue;
					}

					if (con.isInbound() && con.isOutbound()) {
						started.add(ThreadPoolManager.executorService.submit(() -> {
							try {
								con.start();
							} catch (Throwable th) {
								if (logger.isErrorEnabled()) {
									logger.error(th.getMessage(), th);
								}

								ExceptionManager.handleException(th);
							}
						}));
					}
				}

				for (Future<?> future : started) {
					try {
						future.get(timeout, TimeUnit.MILLISECONDS);
					} catch (Throwable th) {
						if (logger.isWarnEnabled()) {
							logger.warn(th.getMessage(), th);
						}

						break;
					}

					long end = System.currentTimeMillis();
					timeout -= end - start;
					start = end;
				}

				started.clear();

				for (AbstractConnector con : conns) {
					if (con.isStart() == false) {
						continue;
					}

					if (con.isInbound() && con.isOutbound() == false) {
						// Inbound-only connectors are submitted without waiting, after the
						// outbound-capable phases have had their waits.
						ThreadPoolManager.executorService.execute(() -> {
							try {
								con.start();
							} catch (Throwable th) {
								if (logger.isErrorEnabled()) {
									logger.error(th.getMessage(), th);
								}

								ExceptionManager.handleException(th);
							}
						});
					}
				}
			}
		}

		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized", ClassUtils.getShortName(Connector.class));
		}
	}

	@Override
	public Collection<ConnectorSnapshot> getSnapshots() throws IGateException {
		LinkedList<ConnectorSnapshot> snapshots = new LinkedList<>();

		// A connector whose snapshot fails is skipped and the others are still returned.
		for (Object obj : connectorMap.values().toArray()) {
			try {
				ConnectorSnapshot connectorSnapshot = ((AbstractConnector)obj).getSnapshot();

				connectorSnapshot.setInstanceId(iGateInstance.getInstanceId());
				snapshots.add(connectorSnapshot);
			} catch (Throwable th) {
				if (logger.isWarnEnabled()) {
					logger.warn(th.getMessage(), th);
				}

				ExceptionManager.handleException(th);
			}
		}

		return snapshots;
	}

	@PreDestroy
	public void shutdown() {
		if (null != scheduledFuture) {
			scheduledFuture.cancel(true);
		}

		AbstractConnector[] conns = connectorMap.values().toArray(new AbstractConnector[connectorMap.size()]);

		// First phase: stop inbound-only connectors that are not already Down.
		for (AbstractConnector con : conns) {
			if (com.quaredex.igate.connector.Connector.Status.Down != con.getStatus(false) &&
					con.isInbound() && con.isOutbound() == false) {
				try {
					if (logger.isInfoEnabled()) {
						MessageLog.info(logger, "IGRT0068", "[IGRT0068] The connector {0} is stopping", con.getId());
					}

					con.stop(false);
				} catch (Throwable th) {
					if (logger.isErrorEnabled()) {
						logger.error(th.getMessage(), th);
					}

					ExceptionManager.handleException(th);
				}
			}
		}

		long start = System.currentTimeMillis();
		long timeout = Long.getLong("igate.connector.wait.stop", 3000L);

		for (AbstractConnector con : conns) {
			if (con.isInbound() && con.isOutbound() == false) {
				// Waits for each inbound-only connector from one shared budget; the result is not
				// checked in this phase.
				con.isFinished(timeout);

				long end = System.currentTimeMillis();
				timeout -= end - start;
				start = end;
			}
		}

		for (AbstractConnector con : conns) {
			// Second phase: stop every inbound connector still up, which now covers the
			// bidirectional ones.
			if (com.quaredex.igate.connector.Connector.Status.Down != con.getStatus(false) && con.isInbound()) {
				try {
					if (logger.isInfoEnabled()) {
						MessageLog.info(logger, "IGRT0068", "[IGRT0068] The connector {0} is stopping", con.getId());
					}

					con.stop(false);
				} catch (Throwable th) {
					if (logger.isErrorEnabled()) {
						logger.error(th.getMessage(), th);
					}

					ExceptionManager.handleException(th);
				}
			}
		}

		start = System.currentTimeMillis();
		timeout = Long.getLong("igate.connector.wait.stop", 3000L);

		for (AbstractConnector con : conns) {
			if (con.isInbound()) {
				con.isFinished(timeout);

				long end = System.currentTimeMillis();
				timeout -= end - start;
				start = end;
			}
		}

		for (AbstractConnector con : conns) {
			// Last phase: stop whatever is still up, which leaves the outbound-only connectors.
			if (com.quaredex.igate.connector.Connector.Status.Down != con.getStatus(false)) {
				try {
					if (logger.isInfoEnabled()) {
						MessageLog.info(logger, "IGRT0068", "[IGRT0068] The connector {0} is stopping", con.getId());
					}

					con.stop(false);
				} catch (Throwable th) {
					if (logger.isErrorEnabled()) {
						logger.error(th.getMessage(), th);
					}

					ExceptionManager.handleException(th);
				}
			}
		}

		start = System.currentTimeMillis();
		timeout = Long.getLong("igate.connector.wait.stop", 3000L);

		for (AbstractConnector con : conns) {
			// Connectors that do not finish within the remaining budget are only warned about; the
			// map is cleared regardless.
			if (con.isFinished(timeout) == false) {
				if (logger.isWarnEnabled()) {
					MessageLog.warn(logger, "TGRT0087", "[TGRT0087] The connector {0} is not finished stop", con.getId());
				}
			}

			long end = System.currentTimeMillis();
			timeout -= end - start;
			start = end;
		}

		connectorMap.clear();

		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "TGRT0088", "[TGRT0088] Shutdowned");
		}
	}

	/**
	 * Runs on the scheduler each second and hands each active connector's check to the executor,
	 * so a slow check does not hold up the schedule. The outer catch matters because an exception
	 * escaping a scheduleAtFixedRate task suppresses all later runs.
	 */
	protected void runCheck() {
		try {
			for (Object obj : connectorMap.values().toArray()) {
				AbstractConnector con = (AbstractConnector)obj;

				if (con.isActive()) {
					ThreadPoolManager.executorService.execute(() -> {
						try {
							con.check();
						} catch (Throwable t) {
							if (logger.isErrorEnabled()) {
								logger.error(t.getMessage(), t);
							}

							ExceptionManager.handleException(t);
						}
					});
				}
			}
		} catch (Throwable th) {
			ExceptionManager.handleException(th);
		}
	}
}
