// Stand-in for WebLogic WTC's weblogic.wtc.jatmi.TypedCArray (a CARRAY buffer).
package weblogic.wtc.jatmi;

/**
 * A CARRAY buffer: the bytes and how many of them are sent.
 */
public class TypedCArray implements TypedBuffer {
	private static final long serialVersionUID = 1L;
	/** The bytes. */
	public byte[] carray;
	/** How many leading bytes are sent. */
	public int sendSize;

	/**
	 * An empty buffer.
	 */
	public TypedCArray() {
		this(0);
	}

	/**
	 * A buffer of the size, all sent.
	 */
	public TypedCArray(int size) {
		carray = new byte[size];
		sendSize = size;
	}

	@Override
	public String getType() {
		return "CARRAY";
	}
}
