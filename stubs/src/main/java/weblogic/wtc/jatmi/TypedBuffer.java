// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TypedBuffer (a Tuxedo typed buffer).
package weblogic.wtc.jatmi;

import java.io.Serializable;

/**
 * A Tuxedo typed buffer.
 */
public interface TypedBuffer extends Serializable {
	/**
	 * The buffer type's name, e.g. "CARRAY".
	 */
	String getType();
}
