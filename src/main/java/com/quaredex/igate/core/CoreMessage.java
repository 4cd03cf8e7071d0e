/*
 * Error code and message text for an unsupported encoding, with one placeholder.
 */
package com.quaredex.igate.core;

public interface CoreMessage {
	final static String UNSUPPORTED_ENCODING = "EGCO0010";
	final static String UNSUPPORTED_ENCODING_MESSAGE = "[EGCO0010] Unsupported Encoding {0}";
}
