// Stand-in for TmaxSoft JTC's tmax.jtc.TuxService (a client of one Tuxedo service of a domain), over a loopback TPLink.
package tmax.jtc;

import java.io.IOException;
import java.net.SocketTimeoutException;

import tmax.common.StandInTPServer;
import tmax.common.TPLink;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxCallDescripter;
import tmax.webt.WebtAttribute;
import tmax.webt.WebtException;

/**
 * Calls the service on the domain whose "host:port" is the system property
 * "tmax.jtc.domain.&lt;domain&gt;" ("tmax.jtc.domain" with no domain). Each call opens its own link.
 */
public class TuxService {
	private final String domain;
	private final String service;

	/**
	 * A client of the service on the domain (null for the default domain).
	 */
	public TuxService(String domain, String service) {
		this.domain = domain;
		this.service = service;
	}

	/**
	 * Sends the buffer; returns null with TPNOREPLY (flag 4).
	 */
	public TuxCallDescripter tpacall(TuxBuffer buffer, WebtAttribute attribute) throws WebtException {
		String address = System.getProperty(null == domain ? StandInTPServer.JTC_DOMAIN : StandInTPServer.JTC_DOMAIN + '.' + domain);
		if (null == address) {
			throw new WebtException(12, "no address for the domain " + domain);
		}
		if (null != buffer) {
			buffer.getHeader().setSvci(service, attribute.getFlags());
		}
		try {
			TPLink link = new TPLink(address, 0);
			int cd = link.send(service, buffer, attribute.getFlags());
			if (0 == cd) {
				link.close();
				return null;
			}
			return new TuxCallDescripter(link, cd);
		} catch (IOException e) {
			throw new WebtException(12, e.toString());
		}
	}

	/**
	 * Waits up to the timeout in seconds for the reply, with its user code in the header.
	 */
	public TuxBuffer tpgetrply(TuxCallDescripter cd, WebtAttribute attribute, int timeout) throws WebtException {
		try (TPLink link = cd.link) {
			Object[] reply = link.receive(cd.cd, timeout * 1000);
			if (null != reply[1]) {
				throw (WebtException) reply[1];
			}
			TuxBuffer buffer = (TuxBuffer) reply[2];
			if (null != buffer) {
				buffer.getHeader().setReturnCode((Integer) reply[3]);
			}
			return buffer;
		} catch (SocketTimeoutException e) {
			throw new WebtException(13, e.toString());
		} catch (IOException | ClassNotFoundException e) {
			throw new WebtException(12, e.toString());
		}
	}
}
