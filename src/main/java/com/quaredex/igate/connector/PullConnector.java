/*
 * Runs an inbound connector that gets its work by polling. A thread waits in the subclass's
 * pullAdapterParameter, and once it gets a parameter it hands polling on to a new pool task before
 * it runs the adapter itself. pollingThreads holds the threads that are blocked in a pull.
 * runPullLoop uses that list to decide whether to start a new poller, and doStop uses it to
 * interrupt them. doStart must run before doCheck, because runPullLoop uses the executor that
 * doStart assigns.
 */
package com.quaredex.igate.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.thread.ThreadPoolManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class PullConnector extends InBoundConnector {
	/**
	 * Holds the threads currently inside pullAdapterParameter; it is synchronized because pool
	 * tasks add and remove themselves while doStop and getThreadInuse read it.
	 */
	protected List<Thread> pollingThreads = Collections.synchronizedList(new LinkedList<Thread>());
	
	protected ThreadPoolExecutor threadPoolExecutor;
	
	public PullConnector(com.quaredex.igate.repository.meta.Connector connectorMeta, Adapter adapter) throws Exception {
		super(connectorMeta, adapter);
	}
	
	@Override
	public int getThreadInuse() {
		// Adds the threads blocked in a pull to the count the parent already reports.
		return pollingThreads.size() + super.getThreadInuse();
	}
	
	@Override
	public int getThreadCount() {
		// Reports the pool's current size once doStart has assigned the executor.
		return null != threadPoolExecutor ? threadPoolExecutor.getPoolSize() : super.getThreadCount();
	}
	
	@Override
	public void setConfig(com.quaredex.igate.repository.meta.Connector connectorMeta, Adapter adapter) throws IGateException {
		super.setConfig(connectorMeta, adapter);
		// Once the executor exists, sessionMax is set back to the pool's maximum, whatever
		// super.setConfig left in it.
		if(null != threadPoolExecutor) sessionMax = threadPoolExecutor.getMaximumPoolSize();
	}
	
	@Override
	protected boolean doStart() throws Exception {
		if(!super.doStart()) return false;
		
	    // The pool name comes from the threadPool property, with connector as the default, and
	    // sessionMax then mirrors that pool's maximum size.
	    threadPoolExecutor = ThreadPoolManager.getInstance().getThreadPoolExecutor(getProperty("threadPool", "connector"));
		sessionMax = threadPoolExecutor.getMaximumPoolSize();

		return true;
	}
	
	@Override
	protected void doCheck() throws Exception {
		super.doCheck();

		// Each periodic check starts polling again if no thread is pulling, for example after a
		// loop broke on a failed pull.
		runPullLoop();
	}
	
	@Override
	protected void doStop(boolean force) throws Exception {
		// Interrupts the pollers blocked in a pull so that a blocking pull can return before
		// super.doStop runs.
		for(Thread thread : pollingThreads) {
			thread.interrupt();
		}

		super.doStop(force);
	}

	protected void runPullLoop() {
		try {
	    	// A new poller starts only when none is pulling and the pool has a free slot; with a
	    	// maximum of 4 and 4 active, nothing is submitted. Errors are logged only at debug
	    	// level, because doCheck or a finishing loop will try again.
	    	if(pollingThreads.isEmpty() && threadPoolExecutor.getMaximumPoolSize() > threadPoolExecutor.getActiveCount()) {
	        	threadPoolExecutor.execute(() -> pullLoop());
	    	}
		}
		catch(Throwable th) {
			if(logger.isDebugEnabled()) logger.debug(th.getMessage(), th);
		}
	}
	
	protected void pullLoop() {
		Map<String, Object> context = new HashMap<String, Object>();
		try {
			Throwable throwable = null;
			boolean close = false;
			while(isActive()) {
				transactionContextBean.initVariables();
				throwable = null;
				// The thread is registered only while it pulls, so runPullLoop counts it as a
				// poller while it waits but not while it runs the adapter.
				pollingThreads.add(Thread.currentThread());
				AdapterParameter adapterParameter;
				try {
					adapterParameter = pullAdapterParameter(context);
				}
				catch(Throwable th) {
					adapterParameter = null;
					throwable = th;
					close = true;
				}
				finally {
					pollingThreads.remove(Thread.currentThread());
				}
				if(null != adapterParameter) {
					// Hands polling to another pool thread before the adapter runs, so the next
					// pull can overlap with this execution.
					runPullLoop();

					try {
				    	executeAdapter(adapterParameter);
					}
					catch(Throwable th) {
						if(logger.isErrorEnabled()) logger.error(th.getMessage(), th);
						
						ExceptionManager.handleException(th);
						
						throwable = th;
					}
				}
				// A failed pull always ends this loop; otherwise the subclass decides, given the
				// error of this iteration, if any.
				if(close || closeAdapterParameter(context, adapterParameter, throwable)) break;
			}
		}
		catch(Throwable th) {
			// Errors outside the per-iteration handling, such as those from closeAdapterParameter
			// or initVariables, are logged as warnings and end this loop.
			if(logger.isWarnEnabled()) logger.warn(th.getMessage(), th);
			
			ExceptionManager.handleException(th);
		}

		// When this thread's loop ends and the connector is still active, another poller is
		// requested to take its place.
		if(isActive()) runPullLoop();
	}
	
	/**
	 * pull may return null, in which case no adapter runs. The same context map is passed to both
	 * hooks for every iteration of one loop.
	 */
	protected abstract AdapterParameter pullAdapterParameter(Map<String, Object> context);
	
	protected abstract boolean closeAdapterParameter(Map<String, Object> context, AdapterParameter adapterParameter, Throwable throwable);
}
