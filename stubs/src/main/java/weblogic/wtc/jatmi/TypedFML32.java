// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TypedFML32 (a 32-bit FML buffer).
package weblogic.wtc.jatmi;

/**
 * An FML32 buffer.
 */
public class TypedFML32 extends TypedFML {
	private static final long serialVersionUID = 1L;

	@Override
	public String getType() {
		return "FML32";
	}
}
