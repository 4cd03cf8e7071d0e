// Stand-in for BEA Jolt's bea.jolt.JoltRemoteService (a Tuxedo service called through a Jolt session).
package bea.jolt;

import java.net.SocketTimeoutException;
import java.util.Arrays;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedCArray;

/**
 * Sends the bytes set under a parameter as a CARRAY buffer and keeps the reply bytes under the
 * same parameter.
 */
public class JoltRemoteService {
	private final String name;
	private final JoltSession session;
	private byte[] bytes;
	private int applicationCode;

	/**
	 * The service of the session.
	 */
	public JoltRemoteService(String name, JoltSession session) {
		this.name = name;
		this.session = session;
	}

	/** The service name. */
	public String getName() {
		return name;
	}

	/** Sets the first length bytes under the parameter. */
	public void setBytes(String parameter, byte[] value, int length) {
		// The parameter name is ignored and one buffer is kept, unlike Jolt, which keeps each
		// named parameter apart.
		this.bytes = Arrays.copyOf(value, length);
	}

	/** The bytes of the one CARRAY parameter the stand-in carries, or the default. */
	public byte[] getBytesDef(String parameter, byte[] defaultValue) {
		return null != bytes ? bytes : defaultValue;
	}

	/** The user code of the last reply. */
	public int getApplicationCode() {
		return applicationCode;
	}

	/**
	 * Calls the service within the transaction's timeout; a failure is thrown with its TP error.
	 */
	public void call(JoltTransaction transaction) {
		TypedCArray request = new TypedCArray();
		request.carray = null == bytes ? new byte[0] : bytes;
		request.sendSize = request.carray.length;
		Object[] reply;
		try {
			reply = session.link.receive(session.link.send(name, request, 0), transaction.timeout * 1000);
		} catch (SocketTimeoutException e) {
			throw new JoltException(13, e.toString());
		} catch (Exception e) {
			throw new JoltException(12, e.toString());
		}
		if (null != reply[1]) {
			throw new JoltException(((TPException) reply[1]).gettperrno(), ((TPException) reply[1]).getMessage());
		}
		TypedCArray carray = (TypedCArray) reply[2];
		bytes = null == carray ? null : Arrays.copyOf(carray.carray, carray.sendSize);
		applicationCode = (Integer) reply[3];
	}
}
