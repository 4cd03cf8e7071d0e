package com.quaredex.imanager.controller;

import java.io.Serializable;

/**
 * Controller of a log entity; the log lists page forward from the newest.
 */
public abstract class LogController<PK extends Serializable, T extends Serializable> extends DaoController<PK, T> {

	/**
	 * With no write privilege, isWritePermitted is always false, so nothing is writable.
	 */
	public LogController() {
	}

	/**
	 * @param writePrivilege
	 *            the privilege that writes need
	 */
	public LogController(String writePrivilege) {
		super(writePrivilege);
	}
}
