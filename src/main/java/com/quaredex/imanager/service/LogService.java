package com.quaredex.imanager.service;

import com.quaredex.imanager.repository.LogRepository;

import java.io.Serializable;

/**
 * Service of a log entity in the log database, for reading.
 */
@SuppressWarnings("serial")
public class LogService<PK extends Serializable, T extends Serializable> extends DaoService<PK, T, LogRepository<PK, T>> {

	/**
	 * Sets the repository the service works on.
	 */
	public void setRepository(LogRepository<PK, T> repository) {
		// Must be set before any call, since every inherited method delegates to it.
		this.repository = repository;
	}
}
