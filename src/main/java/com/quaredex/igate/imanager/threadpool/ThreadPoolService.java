/*
 * Cached service for thread pool metadata. It passes the base cached service a label and the
 * number 0, and it gets its repository through setter injection.
 */
package com.quaredex.igate.imanager.threadpool;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.ThreadPool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@SuppressWarnings("serial")
@Service
public class ThreadPoolService extends CachedMetaService<String, ThreadPool> {
	public ThreadPoolService() {
		super("threadPool", 0);
	}

	@Autowired
	public void setThreadPoolRepository(ThreadPoolRepository threadPoolRepository) {
		this.setRepository(threadPoolRepository);
	}
}
