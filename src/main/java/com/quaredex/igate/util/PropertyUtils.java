package com.quaredex.igate.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

/**
 * The text of field and record options: the lines of a properties file (key=value).
 */
public class PropertyUtils {

	/**
	 * @param text option text, may be null
	 * @return the options, empty when text is null
	 */
	public static Properties decode(String text) {
		Properties properties = new Properties();
		if (null != text) {
			try {
				// load applies the properties-file rules, so lines starting with '#' or '!' are
				// comments and backslash escapes are decoded.
				properties.load(new StringReader(text));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return properties;
	}

	/**
	 * @param properties the options; values that are not strings are written as their text
	 * @return option text
	 */
	public static String encode(Properties properties) {
		// Copying every key and value to a string lets store run on options that hold other object
		// types.
		Properties strings = new Properties();
		for (Map.Entry<Object, Object> e : properties.entrySet()) {
			strings.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		}
		StringWriter writer = new StringWriter();
		try {
			strings.store(writer, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// drops the date comment that store writes first
		String text = writer.toString();
		// store ends each line with the system line separator, and cutting after the first '\n'
		// also works with "\r\n". Entry order follows the hash table, not the order of insertion.
		return text.substring(text.indexOf('\n') + 1);
	}
}
