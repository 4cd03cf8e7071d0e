// Stand-in for WebLogic WTC's weblogic.wtc.gwt.TuxedoConnectionFactory (bound in JNDI by StandInTPServer).
package weblogic.wtc.gwt;

import weblogic.wtc.jatmi.TPException;

/**
 * Makes connections to the Tuxedo domain at "host:port".
 */
public class TuxedoConnectionFactory {
	private final String address;

	/**
	 * A factory of connections to the address.
	 */
	public TuxedoConnectionFactory(String address) {
		this.address = address;
	}

	/**
	 * A new connection.
	 */
	public TuxedoConnection getTuxedoConnection() throws TPException {
		return new TuxedoConnection(address);
	}
}
