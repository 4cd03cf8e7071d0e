/*
 * Snapshots one Axis2 service as its name plus lists of WsdlEndPoint and WsdlOperation, all
 * converted eagerly in the constructor. If any operation's conversion throws, the whole service
 * fails to build.
 */
package com.quaredex.igate.imanager.webservice.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;

public class WsdlService implements Serializable {
	private static final long serialVersionUID = -3558497486198199102L;
	
	private final String name;
	private List<WsdlEndPoint> endpointList = new LinkedList<WsdlEndPoint>();
	private List<WsdlOperation> operationList = new LinkedList<WsdlOperation>();
	
	public String getName() {
		return name;
	}
	
	public List<WsdlEndPoint> getEndpointList() {
		return endpointList;
	}
	
	public List<WsdlOperation> getOperationList() {
		return operationList;
	}
	
	public WsdlService(AxisService axisService) throws Exception {
		name = axisService.getName();
		
		// Endpoint order follows the iteration order of the map returned by getEndpoints.
		for(AxisEndpoint endpoint : axisService.getEndpoints().values()) {
			endpointList.add(new WsdlEndPoint(endpoint));
		}
		
		// The loop uses an explicit Iterator because getOperations returns one rather than a
		// collection.
		Iterator<AxisOperation> operationIterator = axisService.getOperations();
		while(operationIterator.hasNext()) {
			operationList.add(new WsdlOperation(operationIterator.next()));
		}
	}
}
