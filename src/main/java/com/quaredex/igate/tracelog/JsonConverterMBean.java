package com.quaredex.igate.tracelog;

/**
 * Management interface of the message converter (bean igate:name=jsonConverter on a log instance):
 * builds and reads interface and service messages from and to JSON for the iManager message tools.
 */
public interface JsonConverterMBean {

	/**
	 * Composes the interface's request or response message from its JSON form.
	 */
	byte[] composeInterface(String interfaceId, boolean isRequest, String convertValue) throws Exception;

	/**
	 * Composes the service's request or response message from its JSON form.
	 */
	byte[] composeService(String serviceId, boolean isRequest, String convertValue) throws Exception;

	/**
	 * Parses an interface message into its JSON form.
	 */
	String parseInterface(String interfaceId, boolean isRequest, byte[] convertValue) throws Exception;

	/**
	 * Parses a service message into its JSON form.
	 */
	String parseService(String serviceId, boolean isRequest, byte[] convertValue) throws Exception;

	/**
	 * Dumps an interface message field by field.
	 */
	String dumpInterface(String interfaceId, boolean isRequest, byte[] convertValue) throws Exception;

	/**
	 * Dumps raw data as the adapter's codec reads it.
	 */
	String dumpData(String adapterId, byte[] convertValue) throws Exception;
}
