// Stand-in for TmaxSoft's tmax.common.BufferAccess (the buffer type a JTmax service takes and returns).
package tmax.common;

/**
 * A buffer that a JTmax service receives and answers.
 */
public interface BufferAccess {
}
