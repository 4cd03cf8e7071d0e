package com.quaredex.igate.repository.log;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * The exception log entity: the rows ExceptionManager saves and the exception screens read.
 */
@Entity
@Table(name = "IGT_EXCEPTION_LOG")
@Proxy(lazy = false)
public class ExceptionLog extends AbstractExceptionLog {

	/**
	 * This class declares no state of its own; the key and columns come from AbstractExceptionLog.
	 */
	private static final long serialVersionUID = 1L;
}
