// Stand-in for TmaxSoft JTmax's com.tmax.nio.jtmax.impl.JTmaxNServerImpl, built on the loopback StandInTPServer.
package com.tmax.nio.jtmax.impl;

import com.tmax.nio.jtmax.JTmaxNJGMessageHandler;
import com.tmax.nio.jtmax.JTmaxNServer;
import com.tmax.nio.util.JTmaxResult;

import java.io.IOException;
import java.io.ObjectOutputStream;

import tmax.common.StandInTPServer;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;

/**
 * Hands the WebT calls it receives to the message handler; a TPFAIL reply reaches the client as
 * a WebtException with the fail code.
 */
public class JTmaxNServerImpl extends StandInTPServer implements JTmaxNServer {
	private final int port;
	private final int minThread;
	private final int maxThread;
	private final JTmaxNJGMessageHandler handler;
	private String bindAddress = "0.0.0.0";
	private int queueSize = Integer.MAX_VALUE;

	/**
	 * A server of the application on the port, for up to maxClient clients.
	 */
	public JTmaxNServerImpl(String appName, int port, int maxClient, int minThread, int maxThread, JTmaxNJGMessageHandler handler) {
		this.port = port;
		this.maxClients = maxClient;
		this.minThread = minThread;
		this.maxThread = maxThread;
		this.handler = handler;
	}

	@Override
	public void setLoacalBindAddress(String address) {
		bindAddress = address;
	}

	@Override
	public void setThreadPoolQSzie(int size) {
		queueSize = size;
	}

	@Override
	public void startServer() throws IOException {
		start(bindAddress, port, minThread, maxThread, queueSize);
	}

	@Override
	public void stopServer() throws IOException {
		stop();
	}

	@Override
	public int getWaitJobCnt() {
		return executor.getQueue().size();
	}

	@Override
	public int getCurrentThreadCnt() {
		return executor.getPoolSize();
	}

	@Override
	protected void closed(int cliIndex) {
		handler.closeSession(cliIndex);
	}

	@Override
	protected void call(int cliIndex, ObjectOutputStream out, Object[] request) {
		WebtBuffer buffer = (WebtBuffer) request[2];
		if (0 != (4 & (Integer) request[3])) {
			handler.serviceExecute(cliIndex, (String) request[1], buffer);
		} else {
			handler.serviceExecute(cliIndex, null, (String) request[1], buffer, (rval, rcode, failcode, result) -> reply(out, request,
				JTmaxResult.TPSUCCESS == rval ? null : new WebtException(failcode, "TPFAIL"), result, rcode));
		}
	}
}
