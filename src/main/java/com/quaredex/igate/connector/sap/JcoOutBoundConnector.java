/*
 * Configures a JCo client destination that the base outbound connector's start-up and traffic rely
 * on, registered with JcoInitializer under the connector id and removed again in finish.
 */
package com.quaredex.igate.connector.sap;

import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ConnectorPropertyPK;

import java.util.Properties;

public class JcoOutBoundConnector extends OutBoundConnector {

	public JcoOutBoundConnector(Connector meta, Adapter adapter) throws Exception {
		super(meta, adapter);
	}

	@Override
	public String getSocketAddress() {
		// Reports the SAP application-server host, falling back to the base address when
		// jco.client.ashost is not set.
		return getProperty("jco.client.ashost", super.getSocketAddress());
	}

	@Override
	protected boolean doStart() throws Exception {
		Properties clientProperty = new Properties();
		for (ConnectorPropertyPK key : connectorMeta.getConnectorProperty().keySet()) {
			// Unlike the inbound connector, every jco.* key is copied, including jco.destination.*
			// ones.
			if (key.getPropertyKey().startsWith("jco.")) {
				clientProperty.put(key.getPropertyKey(), getProperty(key.getPropertyKey(), (String) null));
			}
		}
		// 설정이 없으면 기본 값 적용
		clientProperty.setProperty("jco.destination.peak_limit", getProperty("session.max",  Integer.MAX_VALUE + ""));
		clientProperty.setProperty("jco.destination.pool_capacity", getProperty("session.min", "0"));

		// Registered before super.doStart so the destination can be resolved during start-up.
		JcoInitializer.getInstance().setDestinationProperties(getId(), clientProperty);
		return super.doStart();
	}

	@Override
	public void finish() {
		// Destination properties are cleared before the base finish runs.
		JcoInitializer.getInstance().setDestinationProperties(getId(), null);
		super.finish();
	}
}
