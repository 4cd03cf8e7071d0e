// Stand-in for the client wire of a Tmax/Tuxedo TP monitor: one loopback socket to StandInTPServer.
package tmax.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends calls as {descriptor, service, buffer, flags} and reads replies as {descriptor, error,
 * buffer, user code}. Flag bit 4 (TPNOREPLY) gets no reply and descriptor 0.
 */
public class TPLink implements Closeable {
	private final Socket socket = new Socket();
	private final ObjectOutputStream out;
	private final ObjectInputStream in;
	private int lastDescriptor;

	/**
	 * Connects to "host:port" (a leading "//" is dropped) within the timeout in milliseconds.
	 */
	public TPLink(String address, int connectTimeout) throws IOException {
		String hostPort = address.startsWith("//") ? address.substring(2) : address;
		int colon = hostPort.lastIndexOf(':');
		socket.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))), connectTimeout);
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
	}

	/**
	 * Sends a call and returns its descriptor.
	 */
	public synchronized int send(String service, Object buffer, int flags) throws IOException {
		int descriptor = 0 != (4 & flags) ? 0 : ++lastDescriptor;
		out.writeObject(new Object[] { descriptor, service, buffer, flags });
		out.reset();
		out.flush();
		return descriptor;
	}

	/**
	 * Reads the reply of the descriptor within the timeout in milliseconds (0 waits forever),
	 * dropping replies of cancelled calls.
	 */
	public Object[] receive(int descriptor, int timeout) throws IOException, ClassNotFoundException {
		socket.setSoTimeout(timeout);
		Object[] reply;
		do {
			reply = (Object[]) in.readObject();
		} while (descriptor != (Integer) reply[0]);
		return reply;
	}

	/**
	 * Whether the socket is still open.
	 */
	public boolean isOpen() {
		return !socket.isClosed();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
