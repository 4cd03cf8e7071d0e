/*
 * Runs an SAP JCo RFC server that receives calls from an SAP system and hands each one to this
 * connector's adapter, and reports server and destination statistics. doStart registers server and
 * client-destination properties with JcoInitializer under the connector id, then obtains the JCo
 * server under that same id, attaches this object as call-handler factory and listener, and starts
 * it. Each incoming call goes through getCallHandler, which returns this object, to handleRequest,
 * which runs the adapter synchronously. doStop reverses start-up, and the jcoServer field is
 * non-null only between a successful start and the next stop.
 */
package com.quaredex.igate.connector.sap;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ConnectorPropertyPK;
import com.quaredex.igate.util.PatternUtils;
import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.conn.jco.monitor.JCoRepositoryMonitor;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandler;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;

import java.util.Properties;

import org.apache.commons.text.StringEscapeUtils;

public class JcoInBoundConnector extends InBoundConnector implements JCoServerRequestHandler, JCoServerRequestHandlerFactory, JCoServerErrorListener, JCoServerExceptionListener, JCoServerStateChangedListener {

	/**
	 * Set in doStart only when super.doStart succeeds and cleared in doStop; the getters and
	 * toValueObject fall back to the base connector's behaviour while it is null.
	 */
	private JCoServer jcoServer;
	/**
	 * The SAP application-server host from the jco.client.ashost property, reported as the remote
	 * address of every call; it is refreshed only while the connector is inactive.
	 */
	private String remoteAddress;

	public JcoInBoundConnector(Connector meta, Adapter adapter) throws Exception {
		super(meta, adapter);
	}

	@Override
	public String getSocketAddress() {
		return remoteAddress;
	}

	@Override
	public int getThreadCount() {
		// Uses the live JCo monitor's server thread count while a server exists, otherwise the
		// base connector's count.
		return null != jcoServer ? jcoServer.getMonitor().getCurrentServerThreadCount() : super.getThreadCount();
	}

	/**
	 * 실행 중이면 기존 세션 최대값을 유지하고, 아니면 원격 주소를 다시 읽는다.
	 */
	@Override
	public void setConfig(Connector meta, Adapter adapter) throws IGateException {
		// super.setConfig may load a new sessionMax; while active it is put back because the
		// running server's worker_thread_count was fixed from sessionMax in doStart.
		final int sesOrg = sessionMax;
		super.setConfig(meta, adapter);
		if (isActive()) {
			sessionMax = sesOrg;
		} else {
			// Defaults to an empty string when the property is absent.
			remoteAddress = getProperty("jco.client.ashost", "");	
		}
	}

	@Override
	protected boolean doStart() throws Exception {
		Properties sProps = new Properties();
		// Copies every configured jco.server.* property into the server configuration.
		for (ConnectorPropertyPK key : connectorMeta.getConnectorProperty().keySet()) {
			if (key.getPropertyKey().startsWith("jco.server.")) {
				sProps.put(key.getPropertyKey(), getProperty(key.getPropertyKey(), (String) null));
			}
		}
		// putIfAbsent keeps configured values: the program id defaults to the adapter id and the
		// connection count to one.
		sProps.putIfAbsent("jco.server.progid", getAdapter().getAdapterId());
		sProps.putIfAbsent("jco.server.connection_count", "1");
		// Forced, not defaulted, to this connector's id, the same id under which the client
		// destination is registered below, so the server resolves function metadata through that
		// destination.
		sProps.put("jco.server.repository_destination", getId());
		// Worker threads always follow sessionMax and session.min (default "1"), overriding any
		// jco.server value for these keys.
		sProps.put("jco.server.worker_thread_count", Integer.toString(sessionMax));
		sProps.put("jco.server.worker_thread_min_count", getProperty("session.min", "1"));
		// Must happen before JCoServerFactory.getServer(getId()) below, which looks the server up
		// by this id.
		JcoInitializer.getInstance().setServerProperties(getId(), sProps);

		Properties cProps = new Properties();
		// Only jco.client.* keys are copied, so the two jco.destination.* entries below are never
		// present yet and always receive the computed values.
		for (ConnectorPropertyPK key : connectorMeta.getConnectorProperty().keySet()) {
			if (key.getPropertyKey().startsWith("jco.client.")) {
				cProps.put(key.getPropertyKey(), getProperty(key.getPropertyKey(), (String) null));
			}
		}
		cProps.putIfAbsent("jco.destination.peak_limit", Integer.toString(sessionMax));
		cProps.putIfAbsent("jco.destination.pool_capacity", getProperty("session.min", "1"));
		JcoInitializer.getInstance().setDestinationProperties(getId(), cProps);

		// The JCo server is created and started only when the base start succeeds; on false,
		// properties stay registered but no server runs.
		boolean ret = super.doStart();
		if (ret) {
			jcoServer = JCoServerFactory.getServer(getId());
			// With this object as factory, every function call arrives at this instance's
			// handleRequest.
			jcoServer.setCallHandlerFactory(this);
			// Listeners are attached before start so state changes and errors during start-up are
			// already reported.
			jcoServer.addServerErrorListener(this);
			jcoServer.addServerExceptionListener(this);
			jcoServer.addServerStateChangedListener(this);
			jcoServer.start();
		}
		return ret;
	}

	@Override
	protected void doStop(boolean force) throws Exception {
		// Any failure while stopping is logged and handed to ExceptionManager but not rethrown, so
		// super.doStop still runs.
		try {
			if (null != jcoServer) {
				// The server is stopped before the listeners are removed, so state changes caused
				// by stopping still reach serverStateChangeOccurred.
				jcoServer.stop();
				jcoServer.removeServerErrorListener(this);
				jcoServer.removeServerExceptionListener(this);
				jcoServer.removeServerStateChangedListener(this);
				// Nulling the field makes getThreadCount and toValueObject fall back to base
				// behaviour and lets a later doStart create a fresh server.
				jcoServer = null;
			}
			// Only the destination properties are cleared here; the server properties stay
			// registered until the next doStart overwrites them.
			JcoInitializer.getInstance().setDestinationProperties(getId(), null);
		} catch (Exception | Error e ) {
			if (logger.isErrorEnabled())
				logger.error(e.getMessage(), e);
			ExceptionManager.handleException(e);
		}
		super.doStop(force);
	}

	@Override
	public ValueObject toValueObject(ValueObject propMap) {
		// Adds a "jcoServer" section while the server exists and a "destination" section whenever
		// JCo knows a destination under this id, on top of the base connector's properties.
		propMap = super.toValueObject(propMap);

		if (null != jcoServer) {
			JCoServerMonitor monitor = jcoServer.getMonitor();
			ValueObject jcoServerMap = new ValueObject();
			propMap.put("jcoServer", jcoServerMap);
			jcoServerMap.put("serverThreadCount", monitor.getServerThreadCount());
			jcoServerMap.put("maximumUsedServerThreadCount", monitor.getMaximumUsedServerThreadCount());
			jcoServerMap.put("usedServerThreadCount", monitor.getUsedServerThreadCount());
			jcoServerMap.put("currentConnectionCount", monitor.getCurrentConnectionCount());
			jcoServerMap.put("statelessConnectionCount", monitor.getStatelessConnectionCount());
			jcoServerMap.put("state", monitor.getState());
	
			// JCoConnectionData
			ValueArray jcoConnectionDatas = new ValueArray();
			jcoServerMap.put("connectionsData", jcoConnectionDatas);
			for (JCoConnectionData data : monitor.getConnectionsData()) {
				ValueObject connectionMap = new ValueObject();
				jcoConnectionDatas.add(connectionMap);
				connectionMap.put("protocol", data.getProtocol());
				connectionMap.put("sessionId", data.getSessionId());
				connectionMap.put("functionModuleName", data.getFunctionModuleName());
				connectionMap.put("connectionType", data.getConnectionType());
				connectionMap.put("systemID", data.getSystemID());
				connectionMap.put("abapHost", data.getAbapHost());
				connectionMap.put("abapSystemNumber", data.getAbapSystemNumber());
				connectionMap.put("abapClient", data.getAbapClient());
				connectionMap.put("abapUser", data.getAbapUser());
				connectionMap.put("abapLanguage", data.getAbapLanguage());
				connectionMap.put("convId", data.getConvId());
				connectionMap.put("applicationName", data.getApplicationName());
				connectionMap.put("groupName", data.getGroupName());
				connectionMap.put("lastActivityTimestamp", PatternUtils.dateFormatConverter.format(data.getLastActivityTimestamp()));
				connectionMap.put("state", data.getStateAsString());
				connectionMap.put("threadName", data.getThreadName());
				connectionMap.put("connectionHandle", data.getConnectionHandleAsString());
			}
	
			// JCoThroughput
			JCoThroughput throughput = jcoServer.getThroughput();
			// Throughput statistics are included only when JCo returns a throughput object.
			if (throughput != null) {
				ValueObject throughMap = new ValueObject();
				jcoServerMap.put("throughput", throughMap);
				throughMap.put("numCalls", throughput.getNumCalls());
				throughMap.put("marshallTime", throughput.getMarshallTime());
				throughMap.put("unmarshallTime", throughput.getUnmarshallTime());
				throughMap.put("middlewareTime", throughput.getMiddlewareTime());
				throughMap.put("handleRequestTime", throughput.getHandleRequestTime());
				throughMap.put("totalTime", throughput.getTotalTime());
				throughMap.put("numSentBytes", throughput.getNumSentBytes());
				throughMap.put("numReceivedBytes", throughput.getNumReceivedBytes());
			}
		}

		// The destination section is gathered independently of the server; a JCoException here is
		// only logged, and propMap keeps whatever was already added.
		try {
			JCoDestination jcoDestination = JCoDestinationManager.getDestination(getId());
			if (null != jcoDestination) {
				JCoDestinationMonitor jcoDestinationMonitor = jcoDestination.getMonitor();
				ValueObject destinationMap = new ValueObject();
				propMap.put("destination", destinationMap);
	
				destinationMap.put("poolCapacity", jcoDestinationMonitor.getPoolCapacity());
				destinationMap.put("peakLimit", jcoDestinationMonitor.getPeakLimit());
				destinationMap.put("usedConnectionCount", jcoDestinationMonitor.getUsedConnectionCount());
				destinationMap.put("pooledConnectionCount", jcoDestinationMonitor.getPooledConnectionCount());
				destinationMap.put("maxUsedCount", jcoDestinationMonitor.getMaxUsedCount());
				destinationMap.put("waitingThreadCount", jcoDestinationMonitor.getWaitingThreadCount());
				destinationMap.put("lastActivityTimestamp", PatternUtils.dateFormatConverter.format(jcoDestinationMonitor.getLastActivityTimestamp()));
	
				// JCoConnectionData
				ValueArray jcoConnectionDatas = new ValueArray();
				destinationMap.put("connectionsData", jcoConnectionDatas);
				for (JCoConnectionData data : jcoDestinationMonitor.getConnectionsData()) {
					ValueObject connectionMap = new ValueObject();
					jcoConnectionDatas.add(connectionMap);
	
					connectionMap.put("protocol", data.getProtocol());
					connectionMap.put("sessionId", data.getSessionId());
					connectionMap.put("functionModuleName", data.getFunctionModuleName());
					connectionMap.put("connectionType", data.getConnectionType());
					connectionMap.put("systemID", data.getSystemID());
					connectionMap.put("abapHost", data.getAbapHost());
					connectionMap.put("abapSystemNumber", data.getAbapSystemNumber());
					connectionMap.put("abapClient", data.getAbapClient());
					connectionMap.put("abapUser", data.getAbapUser());
					connectionMap.put("abapLanguage", data.getAbapLanguage());
					connectionMap.put("convId", data.getConvId());
					connectionMap.put("applicationName", data.getApplicationName());
					connectionMap.put("groupName", data.getGroupName());
					connectionMap.put("lastActivityTimestamp", PatternUtils.dateFormatConverter.format(data.getLastActivityTimestamp()));
					connectionMap.put("state", data.getStateAsString());
					connectionMap.put("threadName", data.getThreadName());
					connectionMap.put("connectionHandle", data.getConnectionHandleAsString());
				}
	
				// JCoRepository
				JCoRepositoryMonitor jcoRepositoryMonitor = jcoDestination.getRepository().getMonitor();
				ValueObject repositoryMap = new ValueObject();
				destinationMap.put("repository", repositoryMap);
				repositoryMap.put("lastAccessTimestamp", PatternUtils.dateFormatConverter.format(jcoRepositoryMonitor.getLastAccessTimestamp()));
				repositoryMap.put("lastRemoteQueryTimestamp", PatternUtils.dateFormatConverter.format(jcoRepositoryMonitor.getLastRemoteQueryTimestamp()));
				repositoryMap.put("functionMetaDataCount", jcoRepositoryMonitor.getFunctionMetaDataCount());
				repositoryMap.put("typeMetaDataCount", jcoRepositoryMonitor.getTypeMetaDataCount());
				repositoryMap.put("classMetaDataCount", jcoRepositoryMonitor.getClassMetaDataCount());
				// Each id is escaped and prefixed with a comma, and the leading comma is dropped
				// below; ids "A" and "B" build ",A,B" and give "A,B", while an empty list gives
				// "".
				StringBuffer ids = new StringBuffer();
				for (String id : jcoRepositoryMonitor.getDestinationIDs()) {
					ids.append(',').append(StringEscapeUtils.escapeJava(id));
				}
				repositoryMap.put("destinationIDs", 1 < ids.length() ? ids.substring(1) : "");
			}
		} catch (JCoException e) {
			if (logger.isErrorEnabled())
				logger.error(e.getMessage(), e);
		}
		return propMap;
	}

	/****************************************************************** 
	 * JCoServerRequestHandler
	 ******************************************************************/

	@Override
	public void handleRequest(JCoServerContext serverCtx, JCoRequest request, JCoResponse response) throws AbapException, AbapClassException {
		// Resets the shared transaction context before each call so values from the previous call
		// do not carry over.
		transactionContextBean.initVariables();
		if (logger.isDebugEnabled()) {
			logger.debug("----------------------------------------------------------------");
			logger.debug("call : " + request.getName());
			logger.debug("ConnectionId : " + serverCtx.getConnectionID());
			logger.debug("SessionId : " + serverCtx.getSessionID());
			logger.debug("TID : " + serverCtx.getTID());
			logger.debug("repository name : " + serverCtx.getRepository().getName());
			logger.debug("is in transaction : " + serverCtx.isInTransaction());
			logger.debug("is stateful : " + serverCtx.isStatefulSession());
			logger.debug("CallType : " + serverCtx.getCallType());

			logger.debug("----------------------------------------------------------------");
			logger.debug("gwhost: " + serverCtx.getServer().getGatewayHost());
			logger.debug("gwserv: " + serverCtx.getServer().getGatewayService());
			logger.debug("progid: " + serverCtx.getServer().getProgramID());

			logger.debug("----------------------------------------------------------------");
			logger.debug("attributes : ");
			logger.debug(serverCtx.getConnectionAttributes().toString());

			logger.debug("----------------------------------------------------------------");
			logger.debug("CPIC conversation ID: " + serverCtx.getConnectionAttributes().getCPICConversationID());
			logger.debug("----------------------------------------------------------------");

			logger.debug("handleRequest serverCtx " + serverCtx);
		}
		try {
			// The JCo request and response objects are passed through unchanged, with the call
			// marked as needing a synchronous response and the server context stored under
			// "sap.context" for later steps.
			AdapterParameter param = new AdapterParameter();
			param.setRemoteAddr(getSocketAddress());
			param.setRequestData(request);
			param.setResponseData(response);
			param.setResponseSync(true);
			param.put("sap.context", serverCtx);

			// execute service
			this.executeAdapter(param);
		} catch (Throwable t) {
			// Every throwable is logged, handed to ExceptionManager and then rethrown wrapped in
			// an AbapClassException, so the failure is reported back to the calling SAP system.
			if (logger.isErrorEnabled())
				logger.error(t.getMessage(), t);
			ExceptionManager.handleException(t);
			throw new AbapClassException((Exception) t);
		}
	}

	@Override
	public void sessionClosed(JCoServerContext serverCtx, String message, boolean error) {	
		if (logger.isInfoEnabled()) {
			logger.info("sessionClosed : serverCtx=" + serverCtx + ", message=" + message + ", error=" + error);
		}
	}

	/****************************************************************** 
	 * JCoServerRequestHandlerFactory
	 ******************************************************************/

	@Override
	public JCoServerRequestHandler getCallHandler(JCoServerContext serverCtx, String functionName) {
		// The same instance serves every function name, so handleRequest must work for any
		// function and for concurrent calls.
		return this;
	}

	/****************************************************************** 
	 * JCoServerErrorListener, JCoServerExceptionListener
	 ******************************************************************/

	@Override
	public void serverErrorOccurred(JCoServer server, String connectionID, JCoServerContextInfo serverCtx, Error error) {
		// Only logs; the server's state is left to JCo.
		if (logger.isErrorEnabled())
			logger.error("serverErrorOccurred : server=" + server + ", connectionID=" + connectionID + ", serverCtx=" + serverCtx + ", error=" + error.getMessage(), error);
	}

	@Override
	public void serverExceptionOccurred(JCoServer server, String connectionID, JCoServerContextInfo serverCtx, Exception exception) {
		if (logger.isErrorEnabled())
			logger.error("serverExceptionOccurred : server=" + server + ", connectionID=" + connectionID + ", serverCtx=" + serverCtx + ", exception=" + exception.getMessage(), exception);
	}

	/**
	 * JCoServerStateChangedListener
	 */
	@Override
	public void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState) {
		// The detailed server dump is written only when debug is enabled; any getter failure is
		// caught and logged so it never propagates out of the listener.
		if (logger.isInfoEnabled()) {
			logger.info("serverStateChangeOccurred : server=" + server + ", oldState=" + oldState + ", newState=" + newState);
			if (logger.isDebugEnabled()) {
				try {
					logger.debug("----------------------------------------------------------------");
					logger.debug("ConnectionCount : " + server.getConnectionCount());
					logger.debug("GatewayHost : " + server.getGatewayHost());
					logger.debug("GatewayService : " + server.getGatewayService());
					logger.debug("MySncName : " + server.getMySncName());
					logger.debug("ProgramID : " + server.getProgramID());
					logger.debug("RepositoryDestination : " + server.getRepositoryDestination());
					logger.debug("SAPRouterString : " + server.getSAPRouterString());
					logger.debug("SncLibrary : " + server.getSncLibrary());
					logger.debug("CallHandlerFactory : " + server.getCallHandlerFactory());
					logger.debug("Monitor : " + server.getMonitor());
					logger.debug("Repository : " + server.getRepository());
					logger.debug("SecurityHandler : " + server.getSecurityHandler());
					logger.debug("ServerThreadStarter : " + server.getServerThreadStarter());
					logger.debug("SncMode : " + server.getSncMode());
					logger.debug("State : " + server.getState());
					logger.debug("Throughput : " + server.getThroughput());
					logger.debug("TIDHandler : " + server.getTIDHandler());
					logger.debug("UnitIDHandler : " + server.getUnitIDHandler());
					logger.debug("----------------------------------------------------------------");
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}
}
