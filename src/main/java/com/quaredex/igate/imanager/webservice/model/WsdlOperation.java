/*
 * Captures one Axis2 operation's name, namespace and SOAP action, and converts its input and
 * output messages into WsdlMessage records. Which messages exist is decided by the operation's
 * message exchange pattern. A marshalling failure in either message propagates out of the
 * constructor.
 */
package com.quaredex.igate.imanager.webservice.model;

import java.io.Serializable;

import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.wsdl.WSDLConstants;
import org.apache.axis2.wsdl.WSDLUtil;

public class WsdlOperation implements Serializable {
	private static final long serialVersionUID = -4272820128516886132L;
	
	private final String operationName;
	private final String operationNameSpace;
	private final String soapAction;
	/**
	 * Stays null when the exchange pattern has no input message.
	 */
	private WsdlMessage input = null;
	/**
	 * Stays null when the exchange pattern has no output message, e.g. for an in-only operation.
	 */
	private WsdlMessage output = null;
	
	public String getOperationName() {
		return operationName;
	}

	public String getOperationNameSpace() {
		return operationNameSpace;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public WsdlMessage getInput() {
		return input;
	}
	
	public WsdlMessage getOutput() {
		return output;
	}
	
	public WsdlOperation(AxisOperation axisOperation) throws Exception {
		operationName = axisOperation.getName().getLocalPart();
		operationNameSpace = axisOperation.getName().getNamespaceURI();
		soapAction = axisOperation.getSoapAction();
		
		String mep = axisOperation.getMessageExchangePattern();
		if(WSDLUtil.isInputPresentForMEP(mep)) {
			// Every input record gets the fixed id "TEMP_INPUT" whatever the operation is called.
			input = new WsdlMessage(axisOperation.getMessage(WSDLConstants.MESSAGE_LABEL_IN_VALUE), "TEMP_INPUT");
		}
		
		if(WSDLUtil.isOutputPresentForMEP(mep)) {
			output = new WsdlMessage(axisOperation.getMessage(WSDLConstants.MESSAGE_LABEL_OUT_VALUE), "TEMP_OUTPUT");
		}
	}
}
