/*
 * Property keys for SOAP settings; the first two match literal keys read by the SOAP converter.
 */
package com.quaredex.igate.message.soap;

public class SoapConstants {

	public static final String SOAP_ENDPOINT_URL = "soap.endpoint.url";
	public static final String SOAP_ACTION = "soap.action";
	public static final String SOAP_MEP_URI = "soap.mep.uri";

}
