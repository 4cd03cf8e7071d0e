/*
 * Holds the name and URL of one Axis2 endpoint, copied once at construction so the object no
 * longer depends on Axis2.
 */
package com.quaredex.igate.imanager.webservice.model;

import java.io.Serializable;

import org.apache.axis2.description.AxisEndpoint;

public class WsdlEndPoint implements Serializable {	
	private static final long serialVersionUID = -6766300238389020381L;
	
	private final String name;
	private final String endpointUrl;
	
	/**
	 * Both values are read immediately, and later changes to the AxisEndpoint are not seen.
	 */
	public WsdlEndPoint(AxisEndpoint axisEndpoint) {
		name = axisEndpoint.getName();
		endpointUrl = axisEndpoint.getEndpointURL();
	}
	
	public String getName() {
		return name;
	}
	
	public String getEndpointUrl() {
		return endpointUrl;
	}
}
