/*
 * Reads a WSDL 1.1 document from the given URL with a WSDL4J reader and lets Axis2 build one
 * AxisService per service it defines. Each is wrapped as a WsdlService, which in turn converts its
 * endpoints, operations and messages. Any read or build failure propagates out of the constructor.
 */
package com.quaredex.igate.imanager.webservice.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL11ToAllAxisServicesBuilder;

public class WebServiceStructure implements Serializable {
	private static final long serialVersionUID = 7541960999752273256L;

	private List<WsdlService> serviceList = new LinkedList<WsdlService>();

	public List<WsdlService> getServiceList() {
		return serviceList;
	}

	public WebServiceStructure(String url) throws Exception {
		WSDLReader wsdlParser = WSDLFactory.newInstance().newWSDLReader();
		Definition definition = wsdlParser.readWSDL(url);

		WSDL11ToAllAxisServicesBuilder wsdlBuilder = new WSDL11ToAllAxisServicesBuilder(definition);
		// The cast is unchecked because populateAllServices returns a raw List.
		for (AxisService axisService : (List<AxisService>) wsdlBuilder.populateAllServices()) {
			serviceList.add(new WsdlService(axisService));
		}
	}
}
