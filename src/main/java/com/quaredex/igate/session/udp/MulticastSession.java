/*
 * Receives from a multicast group by replacing only the channel setup that DatagramSession's
 * constructor calls. The group comes from socket.remote.address, and the interface is the one that
 * owns the local address. All reading, writing and pooling are inherited.
 */
package com.quaredex.igate.session.udp;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.session.SessionPool;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;

public class MulticastSession extends DatagramSession {
	public MulticastSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter)
			throws Exception {
		super(connector, sessionPool, adapterParameter);
	}

	@Override
	protected DatagramChannel openDatagramChannel() throws Exception {
		DatagramChannel datagramChannel = null;
		// These lookups run before the try block, so a failure here leaves no channel to close.
		InetAddress localInetAddress = InetAddress.getByName(connector.getProperty("socket.local.address",
				IGateInstance.getInstance().getInstanceAddress()));
		NetworkInterface ni = NetworkInterface.getByInetAddress(localInetAddress);
		InetAddress group = InetAddress.getByName(connector.getProperty("socket.remote.address", (String) null));
		try {
			datagramChannel = DatagramChannel
					.open(localInetAddress instanceof Inet6Address ? StandardProtocolFamily.INET6
							: StandardProtocolFamily.INET);
			// SO_REUSEADDR is set before bind so that several channels can bind the same group
			// port. The bind uses the wildcard address and socket.remote.port; an unset port of -1
			// makes InetSocketAddress throw.
			datagramChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true)
					.setOption(StandardSocketOptions.IP_MULTICAST_IF, ni)
					.bind(new InetSocketAddress(connector.getProperty("socket.remote.port", -1)));
			datagramChannel.configureBlocking(false);

			// Membership lasts until the channel is closed.
			datagramChannel.join(group, ni);

			return datagramChannel;
		} catch (Throwable t) {
			// A channel that was opened but failed setup is closed before the error is rethrown.
			if (null != datagramChannel) {
				try {
					datagramChannel.close();
				} catch (Throwable tt) {
					if (logger.isWarnEnabled())
						logger.warn(tt.getMessage(), tt);
				}
			}
			throw t;
		}
	}
}
