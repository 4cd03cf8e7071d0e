/*
 * Repository for thread pool metadata that only binds the generic meta repository to the
 * ThreadPool entity class.
 */
package com.quaredex.igate.imanager.threadpool;

import com.quaredex.igate.repository.meta.ThreadPool;
import com.quaredex.imanager.repository.MetaRepository;

import org.springframework.stereotype.Repository;

@SuppressWarnings("serial")
@Repository
public class ThreadPoolRepository extends MetaRepository<String, ThreadPool> {
	public ThreadPoolRepository() {
		super(ThreadPool.class);
	}
}
