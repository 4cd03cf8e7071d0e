/*
 * Inbound connector that runs a JTmax NIO server and turns each incoming Tmax service call into an
 * adapter execution. doStart builds and starts a JTmaxNServerImpl with this object as its message
 * handler, sized from the socket, session and connection properties, and doStop stops it.
 * serviceExecute builds an AdapterParameter from the WebtBuffer and runs executeAdapter. When a
 * service handler is present, it sends a JTmaxResult back through serviceFinished. The XA
 * callbacks do nothing, recover returns null and bulkRecover throws NotSupportedException.
 */
package com.quaredex.igate.connector.tmax;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.session.tmax.JTmaxBufferSession;
import com.quaredex.imanager.message.MessageLog;
import com.tmax.nio.jtmax.JTmaxNJGMessageHandler;
import com.tmax.nio.jtmax.JTmaxNServer;
import com.tmax.nio.jtmax.JTmaxNServiceHandler;
import com.tmax.nio.jtmax.impl.JTmaxNServerImpl;
import com.tmax.nio.util.JTmaxResult;
import com.tmax.nio.util.TmaxAliveInfo;

import javax.resource.NotSupportedException;
import javax.transaction.xa.Xid;

import tmax.webt.WebtBuffer;
import tmax.webt.io.WebtHeader;

public class JTmaxConnector extends InBoundConnector implements JTmaxNJGMessageHandler {
	/**
	 * Property key for the server's maximum client count, Integer.MAX_VALUE when unset.
	 */
	public static final String TMAX_CONNECTION_MAX = "tmax.connection.max";
	protected JTmaxNServer jTmaxNServer;
	/**
	 * Wait-queue size, read from "session.wait.max" in doStart with default Integer.MAX_VALUE. It
	 * is zero until the first start.
	 */
	private int threadPoolQSzie;

	public JTmaxConnector(Connector connector, Adapter adapter) throws Exception {
		super(connector, adapter);
	}

	@Override
	public String getSocketAddress() {
		// Defaults to the instance address when "socket.local.address" is unset.
		return getProperty("socket.local.address", IGateInstance.getInstance().getInstanceAddress());
	}

	@Override
	public int getSocketPort() {
		int port = getProperty("socket.local.port", -1);
		// A positive configured port gets the instance "socket.offset" added, so port 9000 with
		// offset 10 listens on 9010. Zero, or -1 when unset, falls back to the base class port
		// with no offset applied.
		if (0 < port)
			port += IGateInstance.getInstance().getProperty("socket.offset", 0);
		else
			port = super.getSocketPort();
		return port;
	}

	/**
	 * numberOfWaitingJob 대기 중인 ThreadPool의 작업
	 * 
	 * @return
	 */
	@Override
	public int getSessionWait() {
		// Falls back to the base class while no server exists, before start or after stop.
		return null != jTmaxNServer ? jTmaxNServer.getWaitJobCnt() : super.getSessionWait();
	}

	@Override
	public int getSessionMaxWait() {
		return threadPoolQSzie;
	}

	@Override
	public int getThreadCount() {
		return (null != jTmaxNServer) ? jTmaxNServer.getCurrentThreadCnt() : super.getThreadCount();
	}

	@Override
	public void setConfig(Connector connector, Adapter adapter) throws IGateException {
		// The running server was built with the old sessionMax as its maxThread. Restoring it
		// while active keeps the field matching the server until a restart.
		int sessionMaxOrg = sessionMax;
		super.setConfig(connector, adapter);
		if (isActive()) {
			sessionMax = sessionMaxOrg; // 기동 중에는 기존 값을 유지
		}
	}

	@Override
	protected boolean doStart() throws Exception {
		// The base start runs first. Its result is returned only after the Tmax server has
		// started.
		boolean ret = super.doStart();

		// Read before the server is built, because setThreadPoolQSzie below applies it.
		threadPoolQSzie = getProperty("session.wait.max", Integer.MAX_VALUE);

		// TMax 서버 생성
		this.jTmaxNServer = new JTmaxNServerImpl(getId(), // appName
				getSocketPort(), // listenPort
				getProperty(TMAX_CONNECTION_MAX, Integer.MAX_VALUE), // maxClientNumber
				getProperty("session.min", 1), // minThread
				sessionMax, // maxThread
				this); // messageHandler
		// Local binding
		jTmaxNServer.setLoacalBindAddress(getSocketAddress());

		// The queue limit is set on the server before startServer runs.
		jTmaxNServer.setThreadPoolQSzie(threadPoolQSzie);

		// TMax Server 시작
		jTmaxNServer.startServer();
		return ret;
	}

	@Override
	protected void doStop(boolean force) throws Exception {
		try {
			// The null check makes stop a no-op before start or on a second call. Clearing the
			// field makes the counters fall back to the base class, and the finally block still
			// runs the base stop if stopServer throws.
			if (null != jTmaxNServer) {
				jTmaxNServer.stopServer();
				jTmaxNServer = null;
			}
		} finally {
			super.doStop(force);
		}
	}

	public void xaPrepare(int cliIndex, Xid xid, JTmaxNServiceHandler tmaxNServiceHandler) {
	}

	public void serviceExecute(int cliIndex, String serviceName, WebtBuffer request) {
		// With no Xid and no handler, the call is treated as asynchronous and no reply is sent.
		serviceExecute(cliIndex, null, serviceName, request, null);
	}

	public void serviceExecute(int cliIndex, Xid xid, String serviceName, WebtBuffer request,
			JTmaxNServiceHandler tmaxServiceHandler) {
		// Resets the per-call transaction context before building the parameter.
		transactionContextBean.initVariables();
		AdapterParameter adapterParameter = null;
		JTmaxResult result = null;
		try {
			adapterParameter = makeAdapterParameter(request, tmaxServiceHandler);
			executeAdapter(adapterParameter);
			// A reply is built only for synchronous calls, those with a handler.
			if (null != tmaxServiceHandler) {
				result = makeReply(adapterParameter, null);
			}
		} catch (Throwable th) {
			if (logger.isErrorEnabled())
				logger.error(th.getMessage(), th);
			// If makeAdapterParameter threw, adapterParameter is still null. makeReply does not
			// read it on the error path.
			ExceptionManager.handleException(th);
			if (null != tmaxServiceHandler) {
				result = makeReply(adapterParameter, th);
			}
		}

		// result is set only when tmaxServiceHandler is non-null, so the handler exists here.
		if (null != result) {
			tmaxServiceHandler.serviceFinished(result.getRval(), result.getRcode(), result.getFailcode(),
					result.getResult());
		}
	}

	public void xaCommit(int cliIndex, Xid xid, boolean onePhrase, JTmaxNServiceHandler tmaxNServiceHandler) {
	}

	public void xaRollback(int cliIndex, Xid xid, JTmaxNServiceHandler tmaxNServiceHandler) {
	}

	public void closeSession(int cliIndex) {
		if (logger.isDebugEnabled())
			MessageLog.debug(logger, "IGRT0100", "[IGRT0100] close the session {1} at the connector {0}",
					new Object[] { getId(), Integer.toString(cliIndex) });
	}

	public void closeTrunk(TmaxAliveInfo tmaxAliveInfo) {
	}

	public Xid[] recover() {
		return null;
	}

	public void bulkRecover(Xid[] xids) throws NotSupportedException {
		throw new NotSupportedException();
	}

	protected AdapterParameter makeAdapterParameter(WebtBuffer request, JTmaxNServiceHandler tmaxServiceHandler) {

		AdapterParameter adapterParameter = new AdapterParameter();
		adapterParameter.setRequestData(request);
		// Synchronous exactly when the caller supplied a service handler.
		adapterParameter.setResponseSync(null != tmaxServiceHandler);

		WebtHeader webtHeader = request.getHeader();
		// The service name and flags from the Webt header are exposed to the adapter under
		// "tp.service" and "tp.flag".
		adapterParameter.put("tp.service", webtHeader.getSvciNameString());

		int tp_flag = webtHeader.getSvciFlags();
		adapterParameter.put("tp.flag", tp_flag);

		return adapterParameter;
	}

	protected JTmaxResult makeReply(AdapterParameter adapterParameter, Throwable throwable) {
		if (null == throwable) {
			// The session the adapter ran with must be a JTmaxBufferSession. A set fail code
			// yields TPFAIL, and userCode defaults to 0. For example, failCode 5 with a null
			// userCode gives TPFAIL, rcode 0, failcode 5 plus the session response.
			JTmaxBufferSession session = (JTmaxBufferSession) adapterParameter.getSession();
			Integer failCode = session.getFailCode();
			Integer userCode = session.getUserCode();
			int code = (null != userCode) ? userCode.intValue() : 0;
			return (null != failCode)
					? new JTmaxResult(JTmaxResult.TPFAIL, code, failCode.intValue(), session.getResponse())
					: new JTmaxResult(JTmaxResult.TPSUCCESS, code, session.getResponse());
		} else {
			// Any exception yields TPFAIL with rcode 0, failcode 11 and no response data.
			return new JTmaxResult(JTmaxResult.TPFAIL, 0, 11, null);
		}
	}

}
