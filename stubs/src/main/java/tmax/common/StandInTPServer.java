// Stand-in for the Tuxedo domain / Tmax server host: a loopback TP server that carries JTC, WTC and Jolt calls to iGate's inbound listeners.
package tmax.common;

import com.quaredex.igate.connector.CallBackListenerManager;
import com.quaredex.igate.connector.ICallBackListener;
import com.quaredex.igate.session.tuxedo.jtc.BeanJtc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import tmax.jtc.TuxServiceException;
import tmax.jtc.io.TuxBuffer;
import tmax.webt.WebtException;
import weblogic.wtc.gwt.TuxedoConnectionFactory;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPServiceInformation;
import weblogic.wtc.jatmi.TypedBuffer;

/**
 * Accepts TPLink connections and runs each call on a thread pool. A service is served when an
 * iGate callback listener is registered under its name: JTC buffers go through the JTmax bean
 * BeanJtc, WTC and Jolt buffers to the listener as a TPServiceInformation, as an EJB container
 * would call them. An unserved service fails with TP error 6 (no entry).
 */
public class StandInTPServer {
	/** JNDI name of the WTC connection factory. */
	public static final String WTC_JNDI_NAME = "tuxedo.services.TuxedoConnection";
	/** System property prefix giving a JTC domain's "host:port". */
	public static final String JTC_DOMAIN = "tmax.jtc.domain";

	protected ServerSocket serverSocket;
	protected ThreadPoolExecutor executor;
	protected int maxClients = Integer.MAX_VALUE;
	protected final AtomicInteger clients = new AtomicInteger();
	private final AtomicInteger lastClient = new AtomicInteger();

	/**
	 * Listens on the address and port (0 picks a free one) and returns the bound port.
	 */
	public int start(String address, int port, int minThread, int maxThread, int queueSize) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(address));
		executor = new ThreadPoolExecutor(minThread, Math.max(Math.max(1, minThread), maxThread), 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(Math.max(1, queueSize)));
		Thread acceptor = new Thread(this::accept, "tp-" + serverSocket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	/**
	 * Makes this server the JTC domain (null for the default one) and binds the WTC connection
	 * factory in JNDI.
	 */
	public void advertise(String domain) throws Exception {
		String address = "127.0.0.1:" + serverSocket.getLocalPort();
		System.setProperty(null == domain ? JTC_DOMAIN : JTC_DOMAIN + '.' + domain, address);
		new InitialContext().rebind(WTC_JNDI_NAME, new TuxedoConnectionFactory(address));
	}

	/**
	 * Closes the listening socket and the pool.
	 */
	public void stop() throws IOException {
		serverSocket.close();
		executor.shutdownNow();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				if (clients.incrementAndGet() > maxClients) {
					clients.decrementAndGet();
					socket.close();
					continue;
				}
				int cliIndex = lastClient.incrementAndGet();
				Thread reader = new Thread(() -> read(socket, cliIndex), "tp-client-" + cliIndex);
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void read(Socket socket, int cliIndex) {
		try (Socket s = socket) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			for (;;) {
				Object[] request = (Object[]) in.readObject();
				executor.execute(() -> call(cliIndex, out, request));
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			clients.decrementAndGet();
			closed(cliIndex);
		}
	}

	/**
	 * Called when a client connection ends.
	 */
	protected void closed(int cliIndex) {
	}

	/**
	 * Serves one call {descriptor, service, buffer, flags}.
	 */
	protected void call(int cliIndex, ObjectOutputStream out, Object[] request) {
		String service = (String) request[1];
		Object buffer = request[2];
		boolean jtc = buffer instanceof TuxBuffer;
		try {
			ICallBackListener listener;
			try {
				listener = CallBackListenerManager.getListener(service);
			} catch (NameNotFoundException e) {
				throw jtc ? new WebtException(6, e.getMessage()) : new TPException(6, e.getMessage());
			}
			if (jtc) {
				BeanJtc bean = new BeanJtc();
				bean.initialize();
				try {
					reply(out, request, null, bean.service((TuxBuffer) buffer), 0);
				} finally {
					bean.destroy();
				}
			} else {
				Reply reply = (Reply) listener.onCallBack(new TPServiceInformation(service, (TypedBuffer) buffer, (Integer) request[3]));
				reply(out, request, null, reply.getReplyBuffer(), reply.gettpurcode());
			}
		} catch (WebtException | TPException e) {
			reply(out, request, e, null, 0);
		} catch (TuxServiceException e) {
			reply(out, request, new WebtException(e.getTPError(), e.getMessage()), null, 0);
		} catch (Throwable t) {
			reply(out, request, jtc ? new WebtException(12, t.toString()) : new TPException(TPException.TPESYSTEM, t.toString()), null, 0);
		}
	}

	/**
	 * Writes the reply unless the call was sent with TPNOREPLY (flag bit 4).
	 */
	protected static void reply(ObjectOutputStream out, Object[] request, Throwable error, Object buffer, int urcode) {
		if (0 != (4 & (Integer) request[3])) {
			return;
		}
		synchronized (out) {
			try {
				out.writeObject(new Object[] { request[0], error, buffer, urcode });
				out.reset();
				out.flush();
			} catch (IOException e) {
				// the client went away
			}
		}
	}
}
