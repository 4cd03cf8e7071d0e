// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TPServiceInformation (a call as a service receives it, also its reply).
package weblogic.wtc.jatmi;

import java.io.Serializable;

/**
 * The service name, flags and request buffer of a call, and the reply the service sets.
 */
public class TPServiceInformation implements Reply, Serializable {
	private static final long serialVersionUID = 1L;
	private final String serviceName;
	private final TypedBuffer serviceData;
	private final int serviceFlags;
	private TypedBuffer replyBuffer;
	private int tpurcode;

	/**
	 * A call of the service.
	 */
	public TPServiceInformation(String serviceName, TypedBuffer serviceData, int serviceFlags) {
		this.serviceName = serviceName;
		this.serviceData = serviceData;
		this.serviceFlags = serviceFlags;
	}

	/** The service name. */
	public String getServiceName() {
		return serviceName;
	}

	/** The request buffer. */
	public TypedBuffer getServiceData() {
		return serviceData;
	}

	/** The TP flags. */
	public int getServiceFlags() {
		return serviceFlags;
	}

	/** Sets the reply buffer. */
	public void setReplyBuffer(TypedBuffer replyBuffer) {
		this.replyBuffer = replyBuffer;
	}

	@Override
	public TypedBuffer getReplyBuffer() {
		return replyBuffer;
	}

	/** Sets the user code. */
	public void settpurcode(int tpurcode) {
		this.tpurcode = tpurcode;
	}

	@Override
	public int gettpurcode() {
		return tpurcode;
	}
}
