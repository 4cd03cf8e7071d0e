// Stand-in for BEA Jolt's bea.jolt.JoltSessionAttributes (the settings of a Jolt session).
package bea.jolt;

import java.util.HashMap;
import java.util.Map;

/**
 * Named settings; APPADDRESS ("//host:port") is the one the stand-in uses.
 */
public class JoltSessionAttributes {
	final Map<String, Object> values = new HashMap<String, Object>();

	/** Sets a text setting. */
	public void setString(String name, String value) {
		values.put(name, value);
	}

	/** Sets a number setting. */
	public void setInt(String name, int value) {
		values.put(name, value);
	}
}
