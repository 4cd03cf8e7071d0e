/*
 * Keeps one ThreadPoolExecutor per thread pool definition stored through Hibernate, keyed by pool
 * id in a concurrent map. initialize loads every stored definition at startup. load(String)
 * fetches one definition and either builds a new executor or retunes the existing one in place,
 * and unload removes a pool and shuts it down. Other code reaches the manager through getInstance,
 * which is set only after startup loading and cleared on shutdown, and monitoring reads snapshots
 * built by ThreadPoolObject. Two shared static executors serve general and scheduled work apart
 * from the configured pools.
 */
package com.quaredex.igate.thread;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.MetaMBean;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.ThreadPool;
import com.quaredex.igate.repository.mnt.ThreadPoolSnapshot;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.util.ClassUtils;

public class ThreadPoolManager extends Meta<String, ThreadPool> implements MetaMBean<String> {
	public static final String BEAN = "threadPool";
	public static final String THREAD_POOL_CONNECTOR = "connector";
	public static final String THREAD_POOL_INTERFACE = "interface";
	public static final String THREAD_POOL_SELECTOR = "selector";
	public static final String THREAD_POOL_JOB = "job";
	public static final String THREAD_POOL_OPERATION = "operation";

	private static ThreadPoolManager SINGLETON = null;
	public static ThreadPoolManager getInstance() {
		return SINGLETON;
	}

	/**
	 * Shared unbounded cached executor. Its factory numbers threads with a counter and forces them
	 * to be non-daemon, normal-priority threads, as do the other factories here.
	 */
	public static final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactory() {
		volatile int threadId = 0;
		@Override
		public Thread newThread(final Runnable r) {
			Thread t = new Thread(r, "threadPoolManagerExecutor-#" + threadId++);
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			if (t.getPriority() != Thread.NORM_PRIORITY) {
				t.setPriority(Thread.NORM_PRIORITY);
			}
			return t;
		}
	});
	/**
	 * Scheduled executor whose core size comes from the system property igate.scheduler.executor,
	 * falling back to 11 when it is unset.
	 */
	public static final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(Integer.getInteger("igate.scheduler.executor", 11).intValue(), new ThreadFactory() {
		volatile int threadId = 0;
		@Override
		public Thread newThread(final Runnable r) {
			Thread t = new Thread(r, "threadPoolManagerScheduledExecutor-#" + threadId++);
			if (t.isDaemon()) {
				t.setDaemon(false);
			}
			if (t.getPriority() != Thread.NORM_PRIORITY) {
				t.setPriority(Thread.NORM_PRIORITY);
			}
			return t;
		}
	});

	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;
	@Autowired
	protected IGateInstance iGateInstance;

	/**
	 * Maps each pool id to its live executor plus its current definition. It is a
	 * ConcurrentHashMap created in initialize, so lookups made before then fail.
	 */
	protected Map<String, ThreadPoolObject> threadPools;

	@Override
	public void load(final String threadPoolId) throws IGateException {
		// The context class loader is set to this class's loader before any Hibernate or
		// marshalling work, as dump and unload also do.
		Thread.currentThread().setContextClassLoader(ThreadPoolManager.class.getClassLoader());
		iGateInstance.verifyExpired();

		ThreadPool threadPool = hibernateTemplate.get(ThreadPool.class, threadPoolId);
		if (null == threadPool) {
			final IGateException ex = new IGateException("EGCM0033", "[EGCM0033] There is not exists {1} on {0}", new Object[] { ClassUtils.getShortName(getClass()), threadPoolId });
			if (logger.isErrorEnabled()) {
				logger.error(ex.getMessage(), ex);
			}
			throw ex;
		}
		// Delegates to the overload, which reuses an executor already loaded for this id rather
		// than replacing it.
		load(threadPool);
	}

	@Override
	public String dump(final String threadPoolId) throws IGateException {
		Thread.currentThread().setContextClassLoader(ThreadPoolManager.class.getClassLoader());
		String msg = JsonMarshaller.dumpObject(getThreadPoolObject(threadPoolId).getSnapshot());
		if (logger.isFatalEnabled()) {
			MessageLog.fatal(logger, "IGCM0034", "[IGCM0034] Dump the {0}(Hit Ratio={2})\n{1}", new Object[] { threadPoolId, msg, "" });
		}
		return msg;
	}

	@Override
	public void unload(final String threadPoolId) throws IGateException {
		Thread.currentThread().setContextClassLoader(ThreadPoolManager.class.getClassLoader());
		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0032", "[IGCM0032] Unloading the {0}", new Object[] { threadPoolId });
		}
		// Removing the pool first makes later lookups fail at once. shutdown then refuses new
		// tasks while letting running ones finish, and an unknown id is ignored.
		ThreadPoolObject threadPool = threadPools.remove(threadPoolId);
		if (null != threadPool) {
			threadPool.threadPoolExecutor.shutdown();
		}
	}

	@Override
	public ThreadPool get(final String threadPoolId) throws IGateException {
		return getThreadPoolObject(threadPoolId).threadPool;
	}

	@Override
	public Collection<String> getKeys() {
		// Returns a copy so callers can iterate while pools are loaded or unloaded.
		return new ArrayList<String>(threadPools.keySet());
	}
	@Override
	public boolean contains(final String threadPoolId) {
		return threadPools.containsKey(threadPoolId);
	}

	@PostConstruct
	public void initialize() {
		threadPools = new ConcurrentHashMap<String, ThreadPoolObject>();
		// A failing definition is logged and handed to ExceptionManager so the remaining pools
		// still load.
		for (ThreadPool threadPool : hibernateTemplate.loadAll(ThreadPool.class)) {
			try {
				load(threadPool);
			} catch (final Throwable th) {
				if (logger.isWarnEnabled()) {
					logger.warn(th.getMessage(), th);
				}
				ExceptionManager.handleException(th);
			}
		}
		// Published only after the loop, so getInstance returns null during startup loading.
		SINGLETON = this;
		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized", new Object[0]);
		}
	}
	@PreDestroy
	public void shutdown() {
		SINGLETON = null;
		scheduledExecutorService.shutdown();
		executorService.shutdown();
		// Each pool is shut down separately so one failure does not leave the rest running.
		threadPools.forEach((threadPoolId, threadPool) -> {
			try {
				threadPool.threadPoolExecutor.shutdown();
			} catch (final Throwable th) {
				ExceptionManager.handleException(th);
			}
		});
	}

	protected void load(final ThreadPool threadPool) throws IGateException {
		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0031", "[IGCM0031] Loading the {0}", new Object[] { threadPool.getThreadPoolId() });
		}

		RejectedExecutionHandler handler;
		// Reject policy codes: A aborts with an exception, C runs the task in the submitting
		// thread, D drops it silently, and O drops the oldest queued task. Any other code throws
		// before an executor is created or changed.
		switch (threadPool.getRejectPolicy()) {
		case 'A':
			handler = new ThreadPoolExecutor.AbortPolicy();
			break;
		case 'C':
			handler = new ThreadPoolExecutor.CallerRunsPolicy();
			break;
		case 'D':
			handler = new ThreadPoolExecutor.DiscardPolicy();
			break;
		case 'O':
			handler = new ThreadPoolExecutor.DiscardOldestPolicy();
			break;
		default:
			throw new IllegalArgumentException(Character.toString(threadPool.getRejectPolicy()));
		}
		// With warnings on, the chosen handler is wrapped so each rejection is logged with the
		// pool id before the policy runs.
		if ('Y' == threadPool.getRejectWarnYn()) {
			final RejectedExecutionHandler impl = handler;
			handler = new RejectedExecutionHandler() {
				@Override
				public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
					if (logger.isWarnEnabled()) {
						MessageLog.warn(logger, "WGCM0042", "[WGCM0042] Rejected a execution on the {0}", new Object[] { threadPool.getThreadPoolId() });
					}
					impl.rejectedExecution(r, executor);
				}
			};
		}
		ThreadPoolObject threadPoolObject = threadPools.get(threadPool.getThreadPoolId());
		try {
			if (null == threadPoolObject) {
				// A SynchronousQueue holds no tasks, so a submission runs only when an idle thread
				// exists or the pool is below its maximum; otherwise the rejection handler
				// decides. Idle time is read as milliseconds.
				threadPoolObject = new ThreadPoolObject(threadPool, new ThreadPoolExecutor(threadPool.getThreadMin(), threadPool.getThreadMax(), threadPool.getThreadIdle(), TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
					volatile int threadId = 0;

					@Override
					public Thread newThread(final Runnable r) {
						Thread t = new Thread(r, threadPool.getThreadPoolId() + "-#" + threadId++);
						if (t.isDaemon()) {
							t.setDaemon(false);
						}
						if (t.getPriority() != Thread.NORM_PRIORITY) {
							t.setPriority(Thread.NORM_PRIORITY);
						}
						return t;
					};
				}, handler));
				threadPools.put(threadPool.getThreadPoolId(), threadPoolObject);
			} else {
				// The resize order avoids a moment where core exceeds maximum, which
				// ThreadPoolExecutor rejects. When growing, say max 10 to 20 with core 15, the
				// maximum is raised first. When shrinking from core 5 and max 10 to core 2 and max
				// 4, core is lowered first, because setting max 4 while core is still 5 would
				// throw.
				if (threadPool.getThreadMax() >= threadPoolObject.threadPoolExecutor.getMaximumPoolSize()) {
					threadPoolObject.threadPoolExecutor.setMaximumPoolSize(threadPool.getThreadMax());
					threadPoolObject.threadPoolExecutor.setCorePoolSize(threadPool.getThreadMin());
				} else {
					threadPoolObject.threadPoolExecutor.setCorePoolSize(threadPool.getThreadMin());
					threadPoolObject.threadPoolExecutor.setMaximumPoolSize(threadPool.getThreadMax());
				}
				threadPoolObject.threadPoolExecutor.setKeepAliveTime(threadPool.getThreadIdle(), TimeUnit.MILLISECONDS);
				threadPoolObject.threadPoolExecutor.setRejectedExecutionHandler(handler);
				// The definition is swapped last, so a failed resize leaves the old definition and
				// its threshold in place for snapshots.
				threadPoolObject.threadPool = threadPool;
			}
		} catch (final Throwable th) {
			// threadPoolObject is non-null only when an existing pool was being updated, and that
			// choice picks the update message over the create message.
			if (null != threadPoolObject) {
				throw new IGateException(th, "EGCM0041", "[EGCM0041] Fail to update the thread pool {0} : {1}", new Object[] { threadPool.getThreadPoolId(), th.getMessage() });
			}
			throw new IGateException(th, "EGCM0040", "[EGCM0040] Fail to create the thread pool {0} : {1}", new Object[] { threadPool.getThreadPoolId(), th.getMessage() });
		}
	}

	public ThreadPoolExecutor getThreadPoolExecutor(final String threadPoolId) throws IGateException {
		return getThreadPoolObject(threadPoolId).threadPoolExecutor;
	}
	protected ThreadPoolObject getThreadPoolObject(final String threadPoolId) throws IGateException {
		ThreadPoolObject threadPool = threadPools.get(threadPoolId);
		if (null != threadPool) {
			return threadPool;
		}
		// Unknown ids raise the same EGCM0033 error that load(String) raises for a missing
		// definition.
		throw new IGateException("EGCM0033", "[EGCM0033] There is not exists {1} on {0}", new Object[] { ClassUtils.getShortName(getClass()), threadPoolId });
	}

	public Collection<ThreadPoolSnapshot> getThreadPoolSnapshots() {
		final LinkedList<ThreadPoolSnapshot> list = new LinkedList<ThreadPoolSnapshot>();
		threadPools.forEach((threadPoolId, threadPoolObject) -> {
			ThreadPoolSnapshot threadPoolSnapshot = threadPoolObject.getSnapshot();
			// Each call builds fresh snapshots stamped with this instance's id.
			threadPoolSnapshot.setInstanceId(iGateInstance.getInstanceId());
			list.add(threadPoolSnapshot);
		});
		return list;
	}
}
