package com.quaredex.imanager.message;

import org.apache.commons.logging.Log;

/**
 * Writes log lines by message code; the text comes from {@link MessageGenerator}. The text is built only
 * when the level is enabled.
 */
public class MessageLog {

	/**
	 * Logs the message of the code at trace level.
	 */
	public static void trace(Log log, String code, String defaultMessage, Object... args) {
		// Passes a null throwable, so each level's check and formatting live in one overload only.
		trace(log, null, code, defaultMessage, args);
	}

	/**
	 * Logs the message of the code and the throwable at trace level.
	 */
	public static void trace(Log log, Throwable t, String code, String defaultMessage, Object... args) {
		// The level check comes first, so a disabled level skips the message lookup and the
		// formatting; the caller's varargs array is still built.
		if (log.isTraceEnabled())
			log.trace(MessageGenerator.getMessage(code, defaultMessage, args), t);
	}

	/**
	 * Logs the message of the code at debug level.
	 */
	public static void debug(Log log, String code, String defaultMessage, Object... args) {
		debug(log, null, code, defaultMessage, args);
	}

	/**
	 * Logs the message of the code and the throwable at debug level.
	 */
	public static void debug(Log log, Throwable t, String code, String defaultMessage, Object... args) {
		// Same order at every level: check the level, build the text, then log it with the
		// throwable, which may be null.
		if (log.isDebugEnabled())
			log.debug(MessageGenerator.getMessage(code, defaultMessage, args), t);
	}

	/**
	 * Logs the message of the code at info level.
	 */
	public static void info(Log log, String code, String defaultMessage, Object... args) {
		info(log, null, code, defaultMessage, args);
	}

	/**
	 * Logs the message of the code and the throwable at info level.
	 */
	public static void info(Log log, Throwable t, String code, String defaultMessage, Object... args) {
		if (log.isInfoEnabled())
			log.info(MessageGenerator.getMessage(code, defaultMessage, args), t);
	}

	/**
	 * Logs the message of the code at warn level.
	 */
	public static void warn(Log log, String code, String defaultMessage, Object... args) {
		warn(log, null, code, defaultMessage, args);
	}

	/**
	 * Logs the message of the code and the throwable at warn level.
	 */
	public static void warn(Log log, Throwable t, String code, String defaultMessage, Object... args) {
		if (log.isWarnEnabled())
			log.warn(MessageGenerator.getMessage(code, defaultMessage, args), t);
	}

	/**
	 * Logs the message of the code at error level.
	 */
	public static void error(Log log, String code, String defaultMessage, Object... args) {
		error(log, null, code, defaultMessage, args);
	}

	/**
	 * Logs the message of the code and the throwable at error level.
	 */
	public static void error(Log log, Throwable t, String code, String defaultMessage, Object... args) {
		if (log.isErrorEnabled())
			log.error(MessageGenerator.getMessage(code, defaultMessage, args), t);
	}

	/**
	 * Logs the message of the code at fatal level.
	 */
	public static void fatal(Log log, String code, String defaultMessage, Object... args) {
		fatal(log, null, code, defaultMessage, args);
	}

	/**
	 * Logs the message of the code and the throwable at fatal level.
	 */
	public static void fatal(Log log, Throwable t, String code, String defaultMessage, Object... args) {
		if (log.isFatalEnabled())
			log.fatal(MessageGenerator.getMessage(code, defaultMessage, args), t);
	}
}
