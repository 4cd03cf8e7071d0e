// Stand-in for TmaxSoft WebT's tmax.webt.WebtSystem (WebT's defaults).
package tmax.webt;

import java.nio.charset.Charset;

/**
 * WebT's defaults.
 */
public class WebtSystem {
	/**
	 * The charset of buffers made without one: the JVM's default.
	 */
	public static String getDefaultCharset() {
		return Charset.defaultCharset().name();
	}
}
