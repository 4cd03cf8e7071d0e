/*
 * Reports the live state of a SAP JCo destination as part of the pool status, and changes how the
 * pool's maximum session count is found. toValueObject first lets the base pool fill the status
 * object. It then looks up the JCo destination registered under the connector's id and adds
 * connection monitor figures, per-connection data and repository monitor figures under a
 * "destination" entry. The destination is looked up on every call, so each report shows the
 * monitor values at that moment.
 */
package com.quaredex.igate.session.sap;

import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.DirectSessionPool;
import com.quaredex.igate.util.PatternUtils;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.monitor.JCoRepositoryMonitor;

import java.lang.reflect.Constructor;

import org.apache.commons.text.StringEscapeUtils;

public class JcoDestinationSessionPool extends DirectSessionPool {
	public JcoDestinationSessionPool(OutBoundConnector connector,
			Constructor<AbstractPooledSession> contructor)
			throws Exception {
		super(connector, contructor);
	}

	@Override
	public ValueObject toValueObject(ValueObject vo) {
		super.toValueObject(vo);
		try {
			final JCoDestination destination = JCoDestinationManager.getDestination(connector.getId());
			if (null != destination) {
				final JCoDestinationMonitor monitor = destination.getMonitor();
				ValueObject dvo = new ValueObject();
				// The destination object is attached before it is filled, so if a monitor call
				// fails midway the caller still sees the fields added up to that point.
				vo.put("destination", dvo);
				// Goes on the outer object rather than the destination object, and overwrites any
				// "sessionMin" already there with the JCo pool capacity.
				vo.put("sessionMin", monitor.getPoolCapacity());
				dvo.put("usedConnectionCount", monitor.getUsedConnectionCount());
				dvo.put("pooledConnectionCount", monitor.getPooledConnectionCount());
				dvo.put("maxUsedCount", monitor.getMaxUsedCount());
				dvo.put("peakLimit", monitor.getPeakLimit());
				dvo.put("waitingThreadCount", monitor.getWaitingThreadCount());
				dvo.put("lastActivityTimestamp", PatternUtils.dateFormatConverter.format(monitor.getLastActivityTimestamp()));
				
				ValueArray vaSessions = new ValueArray();
				dvo.put("connectionsData", vaSessions);
				// Adds one entry per connection the monitor reports; with no connections,
				// connectionsData stays an empty array.
				for (JCoConnectionData cd : monitor.getConnectionsData()) {
					ValueObject vSession = new ValueObject();
					vaSessions.add(vSession);
					vSession.put("protocol", cd.getProtocol());
					vSession.put("sessionId", cd.getSessionId());
					vSession.put("functionModuleName", cd.getFunctionModuleName());
					vSession.put("connectionType", cd.getConnectionType());
					vSession.put("systemID", cd.getSystemID());
					vSession.put("abapHost", cd.getAbapHost());
					vSession.put("abapSystemNumber", cd.getAbapSystemNumber());
					vSession.put("abapClient", cd.getAbapClient());
					vSession.put("abapUser", cd.getAbapUser());
					vSession.put("abapLanguage", cd.getAbapLanguage());
					vSession.put("convId", cd.getConvId());
					vSession.put("applicationName", cd.getApplicationName());
					vSession.put("groupName", cd.getGroupName());
					vSession.put("lastActivityTimestamp", PatternUtils.dateFormatConverter.format(cd.getLastActivityTimestamp()));
					vSession.put("state", cd.getStateAsString());
					vSession.put("threadName", cd.getThreadName());
					vSession.put("connectionHandle", cd.getConnectionHandleAsString());
				}
				
				final JCoRepositoryMonitor repoMonitor = destination.getRepository().getMonitor();
				ValueObject rvo = new ValueObject();
				dvo.put("repository", rvo);
				rvo.put("lastAccessTimestamp", PatternUtils.dateFormatConverter.format(repoMonitor.getLastAccessTimestamp()));
				rvo.put("lastRemoteQueryTimestamp", PatternUtils.dateFormatConverter.format(repoMonitor.getLastRemoteQueryTimestamp()));
				rvo.put("functionMetaDataCount", repoMonitor.getFunctionMetaDataCount());
				rvo.put("typeMetaDataCount", repoMonitor.getTypeMetaDataCount());
				rvo.put("classMetaDataCount", repoMonitor.getClassMetaDataCount());
				// Each ID is Java-escaped and prefixed with a comma, and the leading comma is
				// dropped afterwards: IDs A and B give ",A,B" and then "A,B", and no IDs give "".
				StringBuffer sb = new StringBuffer();
				for (String repoId : repoMonitor.getDestinationIDs()) {
					sb.append(',').append(StringEscapeUtils.escapeJava(repoId));
				}
				rvo.put("destinationIDs", 1 < sb.length() ? sb.substring(1) : "");
			}
		} catch (Throwable t) {
			if (logger.isErrorEnabled())
				logger.error(t.getMessage(), t);
		}
		
		return vo;
	}

	@Override
	protected int findSessionMaxCount() {
		// While the connector is active, the pool's own configured maximum is used; otherwise the
		// base pool decides.
		return connector.isActive() ? getSessionMaxCount() : super.findSessionMaxCount();
	}
}
