/*
 * Supplies an FTPS client in place of plain FTP, so the inherited connect, login and transfer
 * steps run over the configured security protocol.
 */
package com.quaredex.igate.session.ftp;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.session.SessionPool;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * FTPS Client 접속 클래스
 *
 */
public class FtpsClientSession extends FtpClientSession {

	public FtpsClientSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) throws Exception {
		super(connector, sessionPool, adapterParameter);

	}

	@Override
	protected FTPClient createFTPClient() {
		// socket.security.protocol selects the protocol, defaulting to TLS, and
		// socket.security.clientAuth sets whether client authentication is required.
		FTPSClient ret = new FTPSClient(connector.getProperty("socket.security.protocol", "TLS"));
		ret.setNeedClientAuth(connector.getProperty("socket.security.clientAuth", false));
		// certificates are checked unless explicitly disabled
		if (!connector.getProperty("socket.security.trustManager", true))
			ret.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());

		return ret;
	}
}
