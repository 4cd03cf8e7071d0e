/*
 * Collects the program's configuration keys as String constants under the igate. prefix, grouped
 * by subsystem. Many keys are followed by a _DEFAULT constant, whose type (long, int or String) is
 * the form that key's fallback value takes. Fields of an interface are implicitly public static
 * final. These are compile-time constants, so Java inlines them into the classes that use them,
 * and changing a value means recompiling those classes too.
 */
package com.quaredex.igate;

public interface PropertyNames {

	/**
	 * Keys with no _DEFAULT sibling, like these two, get no fallback value from this interface.
	 */
	static final String IGATE_HOME = "igate.home";
	static final String IGATE_NAME = "igate.name";
	
	// connector.*
	static final String IGATE_CONNECOTR_WAIT_OPERATION = "igate.connector.wait.operation";
	/**
	 * The connector and queue wait defaults are all 3000 as longs, so configured values for these
	 * keys are expected to fit a long.
	 */
	static final long IGATE_CONNECOTR_WAIT_OPERATION_DEFAULT = 3000L;

	static final String IGATE_CONNECOTR_WAIT_START = "igate.connector.wait.start";
	static final long IGATE_CONNECOTR_WAIT_START_DEFAULT = 3000L;

	static final String IGATE_CONNECOTR_WAIT_STOP = "igate.connector.wait.stop";
	static final long IGATE_CONNECOTR_WAIT_STOP_DEFAULT = 3000L;

	// runtime
	static final String IGATE_DEBUG_LOCAL = "igate.debug.local";
	static final String IGATE_EMULATE_REPLY = "igate.emulate.reply";
	static final String IGATE_FILE_DIR = "igate.file.dir";

	// log
	static final String IGATE_LOG_DIR = "igate.log.dir";
	static final String IGATE_LOG_ROLLING = "igate.log.rolling";
	static final String IGATE_LOG_ROLLING_DEFAULT = "Day";
	static final String IGATE_LOG_SAVE_SHORT = "igate.log.save.short";
	static final int IGATE_LOG_SAVE_SHORT_DEFAULT = 7;
	static final String IGATE_LOG_SAVE_LONG = "igate.log.save.long";
	static final int IGATE_LOG_SAVE_LONG_DEFAULT = 35;
	static final String IGATE_LOG_WATCHDOG = "igate.log.watchdog";
	/**
	 * Unlike the other numeric defaults, this one is a String, so a caller has to parse it before
	 * using it as a number.
	 */
	static final String IGATE_LOG_WATCHDOG_DEFAULT = "60000";
	
	// Database		
	static final String IGATE_DATASOURCE_LOG_BATCHSIZE = "igate.datasource.log.batchSize";
	static final int IGATE_DATASOURCE_LOG_BATCHSIZE_LOGGER_DEFAULT = 4000;
	static final int IGATE_DATASOURCE_LOG_BATCHSIZE_GATE_DEFAULT = 1000;
	
	
	// Message
	static final String IGATE_MESSAGE_DUMP_ID = "igate.message.dump.id.length";
	static final String IGATE_MESSAGE_DUMP_NAME = "igate.message.dump.name.length";
	static final String IGATE_MESSAGE_DUMP_VALUE = "igate.message.dump.value.length";

	// META
	static final String IGATE_META_LOAD = "igate.meta.load";

	// Monitoring
	static final String IGATE_MONITORING_DISK_PRIMARY = "igate.monitoring.disk.primary";
	static final String IGATE_MONITORING_DISK_SECONDARY = "igate.monitoring.disk.secondary";
	static final String IGATE_MONITORING_INTERVAL = "igate.monitoring.interval";
	static final long IGATE_MONITORING_INTERVAL_DEFAULT = 5000L;
	static final String IGATE_MONITORING_LOGGING = "igate.monitoring.logging";
	static final String IGATE_MONITORING_LOGGING_DEFAULT = "None";
	static final String IGATE_MONITORING_QUEUE_SIZE = "igate.monitoring.queueSize";
	static final int IGATE_MONITORING_QUEUE_SIZE_DEFAULT = 5000;

	// NIO
	static final String IGATE_NIO_SELECT = "igate.nio.select";
	/**
	 * This is an int literal widened to long, so the default is 1000 even without the L suffix
	 * that the other long defaults use.
	 */
	static final long IGATE_NIO_SELECT_DEFAULT = 1000;

	static final String IGATE_NIO_TCP_BUFFER = "igate.nio.tcp.buffer";
	static final int IGATE_NIO_TCP_BUFFER_DEFAULT = 1460;

	static final String IGATE_NIO_UDP_BUFFER = "igate.nio.udp.buffer";
	static final int IGATE_NIO_UDP_BUFFER_DEFAULT = 1472;

	// queue.*
	static final String IGATE_QUEUE_HOME = "igate.queue.home";
	static final String IGATE_QUEUE_LOCAL = "igate.queue.local";
	static final String IGATE_QUEUE_SHARED = "igate.queue.shared";

	static final String IGATE_QUEUE_WAIT_OPERATION = "igate.queue.wait.operation";
	static final long IGATE_QUEUE_WAIT_OPERATION_DEFAULT = 3000L;

	static final String IGATE_QUEUE_WAIT_STOP = "igate.queue.wait.stop";
	static final long IGATE_QUEUE_WAIT_STOP_DEFAULT = 3000L;

	// scheduler.*
	static final String IGATE_SCHEDULER_EXECUTOR = "igate.scheduler.executor";
	static final int IGATE_SCHEDULER_EXECUTOR_DEFAULT = 11;

	static final String IGATE_SCHEDULER_RESERVE_DURATION = "igate.scheduler.reserve.duration";
	static final int IGATE_SCHEDULER_RESERVE_DURATION_DEFAULT = 100;
	
	// transactionRestriction.dateFormat
	static final String IGATE_TRANSACTION_RESTRICTION_DATE_FORMAT = "igate.transactionRestriction.dateFormat";
	/**
	 * Read as a java.time or java.text pattern, HHmmss means a two-digit 24-hour hour, then
	 * minutes, then seconds, so noon renders as 120000.
	 */
	static final String IGATE_TRANSACTION_RESTRICTION_DATE_FORMAT_DEFAULT = "HHmmss";

	// trace.*
	static final String IGATE_TRACE_QUEUE_DIR = "igate.trace.queue.dir";

	static final String IGATE_TRACE_QUEUE_SIZE = "igate.trace.queue.size";
	static final int IGATE_TRACE_QUEUE_SIZE_DEFAULT = 5000;

	static final String IGATE_TRACE_SENDER_COUNT = "igate.trace.senderCount";

	static final String IGATE_TRACE_TIMEOUT = "igate.trace.timeout";
	static final int IGATE_TRACE_TIMEOUT_DEFAULT = 5000;

	static final String IGATE_URI_TEMPLATE_CACHE = "igate.uriTemplate.cache";
	static final int IGATE_URI_TEMPLATE_CACHE_DEFAULT = 100;
	
	static final String IGATE_OPERATION_DEBUG_MESSAGE_LIMIT = "igate.operationDebug.messageSizeLimit";
	static final int IGATE_OPERATION_DEBUG_MESSAGE_LIMIT_DEFAULT = 8192;
}
