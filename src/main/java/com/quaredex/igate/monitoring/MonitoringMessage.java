/*
 * Holds codes and message templates for lost service and lost interface events, each template
 * embedding its own code before six placeholders.
 */
package com.quaredex.igate.monitoring;

public interface MonitoringMessage {

	public static final String LOST_SERVICE = "IMDB0001";

	public static final String LOST_SERVICE_MESSAGE = "[" + LOST_SERVICE + "] Lost Service : {0} {1} {2} {3} {4} {5}";

	public static final String LOST_INTERFACE = "IMDB0002";

	public static final String LOST_INTERFACE_MESSAGE = "[" + LOST_INTERFACE + "] Lost Interface : {0} {1} {2} {3} {4} {5}";

}
