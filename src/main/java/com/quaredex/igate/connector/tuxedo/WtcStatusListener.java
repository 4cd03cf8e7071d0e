/*
 * When the connector reports the Starting status, looks up the Tuxedo connection factory by JNDI
 * name and stores it in a static field of WtcCarrayOutBoundSession shared by every such session.
 */
package com.quaredex.igate.connector.tuxedo;

import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.connector.ConnectorStatusListener;
import com.quaredex.igate.session.tuxedo.WtcCarrayOutBoundSession;

import javax.naming.Context;
import javax.naming.InitialContext;

import weblogic.wtc.gwt.TuxedoConnectionFactory;

public class WtcStatusListener implements ConnectorStatusListener {

	public WtcStatusListener(AbstractConnector connector) {
	}
	
	@Override
	public void onStatus(Connector.Status status) throws Exception {
		if(Connector.Status.Starting == status) {
			Context ic = new InitialContext();
			// Each start overwrites the shared factory, and a failed lookup propagates out of
			// onStatus.
			WtcCarrayOutBoundSession.tuxConFactory = (TuxedoConnectionFactory)ic.lookup("tuxedo.services.TuxedoConnection");
		}
	}

}
