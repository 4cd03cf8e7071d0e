package com.quaredex.igate.repository.log;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * The trace log entity: the rows iGate sends to iLogger and the trace screens read.
 */
@Entity
@Table(name = "IGT_TRACE_LOG")
@Proxy(lazy = false)
public class TraceLog extends AbstractTraceLog {

	/**
	 * This class has no fields of its own; its columns come from AbstractTraceLog and are stored
	 * in IGT_TRACE_LOG.
	 */
	private static final long serialVersionUID = 1L;
}
