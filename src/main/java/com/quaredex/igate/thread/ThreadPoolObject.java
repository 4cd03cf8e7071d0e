/*
 * Pairs one executor with the definition it was built from and turns their current state into a
 * ThreadPoolSnapshot for monitoring.
 */
package com.quaredex.igate.thread;

import com.quaredex.igate.repository.meta.ThreadPool;
import com.quaredex.igate.repository.mnt.ThreadPoolSnapshot;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ThreadPoolObject {

	/**
	 * Not final because reloading swaps in a new definition while the executor stays.
	 */
	protected ThreadPool threadPool;
	protected final ThreadPoolExecutor threadPoolExecutor;

	protected ThreadPoolObject(final ThreadPool threadPool, final ThreadPoolExecutor threadPoolExecutor) {
		this.threadPool = threadPool;
		this.threadPoolExecutor = threadPoolExecutor;
	}

	/**
	 * Counts are read live from the executor one getter at a time, so they can shift between the
	 * calls.
	 */
	protected ThreadPoolSnapshot getSnapshot() {
		ThreadPoolSnapshot threadPoolSnapshot = new ThreadPoolSnapshot();
		threadPoolSnapshot.setThreadPoolId(threadPool.getThreadPoolId());
		threadPoolSnapshot.setThreadMin(threadPoolExecutor.getCorePoolSize());
		threadPoolSnapshot.setThreadActive(threadPoolExecutor.getActiveCount());
		threadPoolSnapshot.setThreadCurrent(threadPoolExecutor.getPoolSize());
		threadPoolSnapshot.setThreadMax(threadPoolExecutor.getMaximumPoolSize());
		threadPoolSnapshot.setThreadIdleTime(threadPoolExecutor.getKeepAliveTime(TimeUnit.MILLISECONDS));
		if (threadPoolExecutor.isShutdown()) {
			threadPoolSnapshot.setStatus(ThreadPoolSnapshot.Status.Shutdown.toString());
		} else if (threadPoolExecutor.isTerminating()) {
			threadPoolSnapshot.setStatus(ThreadPoolSnapshot.Status.Terminating.toString());
		} else if (threadPoolExecutor.isTerminated()) {
			threadPoolSnapshot.setStatus(ThreadPoolSnapshot.Status.Terminated.toString());
		} else {
			// A running pool warns when active threads reach the threshold percentage of the
			// maximum. Threshold 80 with maximum 10 warns at 8 active threads, and a threshold of
			// 0 or less never warns.
			int threshold = threadPool.getThreadThreshold();
			boolean isWarning = 0 >= threshold ? false : threadPoolSnapshot.getThreadActive() >= threadPoolSnapshot.getThreadMax() * (threshold / 100.0);
			threadPoolSnapshot.setStatus(isWarning ? ThreadPoolSnapshot.Status.Warn.toString() : ThreadPoolSnapshot.Status.Normal.toString());
		}
		return threadPoolSnapshot;
	}
}
