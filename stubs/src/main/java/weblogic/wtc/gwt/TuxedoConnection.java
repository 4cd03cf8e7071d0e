// Stand-in for WebLogic WTC's weblogic.wtc.gwt.TuxedoConnection (a connection to a Tuxedo domain), over a loopback TPLink.
package weblogic.wtc.gwt;

import java.io.IOException;

import tmax.common.TPLink;
import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPServiceInformation;
import weblogic.wtc.jatmi.TypedBuffer;

/**
 * Calls services with tpacall/tpgetrply; a failed reply is thrown as the server's TPException,
 * a broken connection as TPESYSTEM.
 */
public class TuxedoConnection {
	private final TPLink link;

	TuxedoConnection(String address) throws TPException {
		try {
			link = new TPLink(address, 0);
		} catch (IOException e) {
			throw new TPException(TPException.TPESYSTEM, e.toString());
		}
	}

	/**
	 * Sends the buffer to the service; null with TPNOREPLY (flag 4).
	 */
	public CallDescriptor tpacall(String service, TypedBuffer buffer, int flags) throws TPException {
		try {
			int cd = link.send(service, buffer, flags);
			return 0 == cd ? null : new CallDescriptor(cd);
		} catch (IOException e) {
			throw new TPException(TPException.TPESYSTEM, e.toString());
		}
	}

	/**
	 * Waits for the reply of the call.
	 */
	public Reply tpgetrply(CallDescriptor cd, int flags) throws TPException {
		Object[] reply;
		try {
			// This stub ignores the flags and waits without limit, unlike ATMI tpgetrply, which
			// honours TPNOBLOCK, TPNOTIME and TPGETANY.
			reply = link.receive(cd.cd, 0);
		} catch (Exception e) {
			throw new TPException(TPException.TPESYSTEM, e.toString());
		}
		if (null != reply[1]) {
			throw (TPException) reply[1];
		}
		TPServiceInformation info = new TPServiceInformation(null, null, flags);
		info.setReplyBuffer((TypedBuffer) reply[2]);
		info.settpurcode((Integer) reply[3]);
		return info;
	}

	/**
	 * Gives up the call; its reply, if it comes, is dropped.
	 */
	public void tpcancel(CallDescriptor cd, int flags) {
	}

	/**
	 * Closes the connection.
	 */
	public void tpterm() throws TPException {
		try {
			link.close();
		} catch (IOException e) {
			throw new TPException(TPException.TPESYSTEM, e.toString());
		}
	}

	/**
	 * Whether tpterm was done.
	 */
	public boolean isTerminated() {
		return !link.isOpen();
	}
}
