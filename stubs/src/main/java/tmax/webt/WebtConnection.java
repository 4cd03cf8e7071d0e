// Stand-in for TmaxSoft WebT's tmax.webt.WebtConnection (a client connection to a Tmax server), over a loopback TPLink.
package tmax.webt;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import tmax.common.TPLink;
import tmax.webt.io.WebtBufferImpl;

/**
 * Calls Tmax services with tpacall/tpgetrply; a failed reply is thrown as the server's
 * WebtException, a timeout as TP error 13, a broken connection as TP error 12.
 */
public class WebtConnection {
	private static final AtomicInteger lastId = new AtomicInteger();
	private final String address;
	private final int port;
	private final int connectionId = lastId.incrementAndGet();
	private final TPLink link;
	private int tpTimeout;

	/**
	 * Connects within the timeout in seconds (the reusable flag is not used here).
	 */
	public WebtConnection(String address, int port, boolean reusable, int timeout) throws WebtException {
		this.address = address;
		this.port = port;
		try {
			link = new TPLink(address + ':' + port, timeout * 1000);
		} catch (IOException e) {
			throw new WebtException(12, e.toString());
		}
	}

	/** The server address. */
	public String getAddress() {
		return address;
	}

	/** The server port. */
	public int getPort() {
		return port;
	}

	/** A number telling this connection apart. */
	public int getConnectionId() {
		return connectionId;
	}

	/** Whether the connection is open. */
	public boolean isValidHandle() {
		return link.isOpen();
	}

	/** Whether the connection is open (the timeout in seconds is not needed here). */
	public boolean checkConnection(int timeout) {
		return link.isOpen();
	}

	/** The reply timeout in seconds (0 waits forever). */
	public void setTPtimeout(int timeout) {
		tpTimeout = timeout;
	}

	/**
	 * Sends the buffer to the service and returns the call descriptor (0 with TPNOREPLY, flag 4).
	 */
	public int tpacall(WebtBuffer buffer, String service, int flags) throws WebtException {
		if (null != buffer) {
			buffer.getHeader().setSvci(service, flags);
		}
		try {
			return link.send(service, buffer, flags);
		} catch (IOException e) {
			throw new WebtException(12, e.toString());
		}
	}

	/**
	 * Waits for the reply of the descriptor.
	 */
	public WebtBufferImpl tpgetrply(int cd, int flags) throws WebtException {
		Object[] reply;
		try {
			reply = link.receive(cd, tpTimeout * 1000);
		} catch (SocketTimeoutException e) {
			throw new WebtException(13, e.toString());
		} catch (Exception e) {
			throw new WebtException(12, e.toString());
		}
		if (null != reply[1]) {
			throw (WebtException) reply[1];
		}
		return (WebtBufferImpl) reply[2];
	}

	/**
	 * Gives up the call; its reply, if it comes, is dropped.
	 */
	public void tpcancel(int cd) {
	}

	/**
	 * Closes the connection.
	 */
	public void close() throws IOException {
		link.close();
	}
}
