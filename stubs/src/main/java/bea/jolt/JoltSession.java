// Stand-in for BEA Jolt's bea.jolt.JoltSession (a session with a Tuxedo domain's Jolt listener), over a loopback TPLink.
package bea.jolt;

import java.io.IOException;

import tmax.common.TPLink;

/**
 * A connection to APPADDRESS; the user, role and passwords are not checked by the stand-in host.
 */
public class JoltSession {
	final TPLink link;

	/**
	 * Opens the session.
	 */
	public JoltSession(JoltSessionAttributes attributes, String user, String role, String userPassword, String appPassword) {
		try {
			link = new TPLink((String) attributes.values.get("APPADDRESS"), 0);
		} catch (IOException e) {
			throw new JoltException(12, e.toString());
		}
	}

	/** Whether the session is open. */
	public boolean isAlive() {
		return link.isOpen();
	}

	/** Closes the session. */
	public void endSession() throws IOException {
		link.close();
	}
}
