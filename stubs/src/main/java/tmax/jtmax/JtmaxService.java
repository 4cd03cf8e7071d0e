// Stand-in for TmaxSoft JTmax's tmax.jtmax.JtmaxService (a service bean that the JTmax container calls).
package tmax.jtmax;

import tmax.common.BufferAccess;
import tmax.webt.WebtException;

/**
 * A service bean: the container calls initialize, then service with the request, then destroy.
 */
public interface JtmaxService {
	/** Before the service call. */
	void initialize() throws Exception;

	/** Answers the request (null for no reply data). */
	BufferAccess service(BufferAccess request) throws WebtException;

	/** After the service call. */
	void destroy() throws Exception;
}
