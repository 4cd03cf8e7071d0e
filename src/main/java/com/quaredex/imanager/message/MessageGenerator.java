package com.quaredex.imanager.message;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;

/**
 * Builds message texts by message code. Declared once as a bean, it takes the context's message source
 * (the message meta and bundles); until then, and for unknown codes, the default message is used.
 */
public class MessageGenerator implements MessageSourceAware {

	/**
	 * Static so the static helpers reach the source the bean was given; volatile so a source set
	 * while the context starts is seen by lookups on other threads.
	 */
	private static volatile MessageSource messageSource;

	/**
	 * Sets the message source that all static lookups use.
	 */
	@Override
	public void setMessageSource(MessageSource messageSource) {
		MessageGenerator.messageSource = messageSource;
	}

	/**
	 * Returns the text of the code, or else the default message, with the {0}-style arguments filled in.
	 * 
	 * @param code
	 *            message code
	 * @param defaultMessage
	 *            pattern used when the code has no text
	 * @param args
	 *            arguments of the pattern
	 * @return the formatted message
	 */
	public static String getMessage(String code, String defaultMessage, Object... args) {
		// Read once, so the null check and the call below use the same source.
		MessageSource source = messageSource;
		if (null != source)
			return source.getMessage(code, args, defaultMessage, Locale.getDefault());
		// Like the message source: a pattern without arguments is returned as it is.
		if (null == defaultMessage || null == args || 0 == args.length)
			return defaultMessage;
		// Example: "{0} is required" with "name" gives "name is required". A single quote in the
		// pattern must be doubled to show.
		return new MessageFormat(defaultMessage, Locale.getDefault()).format(args);
	}
}
