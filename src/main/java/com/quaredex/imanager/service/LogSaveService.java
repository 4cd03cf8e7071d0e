package com.quaredex.imanager.service;

import java.io.Serializable;

import org.springframework.transaction.annotation.Transactional;

/**
 * Service of a log entity that the console also writes; writes run in the log transaction
 * (logTransaction).
 */
@SuppressWarnings("serial")
public class LogSaveService<PK extends Serializable, T extends Serializable> extends LogService<PK, T> {

	/**
	 * Overridden only to add the log transaction; the work stays in DaoService.
	 */
	@Override
	@Transactional("logTransaction")
	public void insert(T entity) throws Exception {
		super.insert(entity);
	}

	@Override
	@Transactional("logTransaction")
	public Runnable update(T entity, T source) throws Exception {
		return super.update(entity, source);
	}

	@Override
	@Transactional("logTransaction")
	public Runnable delete(T entity) throws Exception {
		return super.delete(entity);
	}
}
