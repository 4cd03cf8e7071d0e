// Stand-in for TmaxSoft JTmax's com.tmax.nio.util.TmaxAliveInfo (what a closed Tmax trunk was).
package com.tmax.nio.util;

/**
 * A closed trunk; the stand-in server has no trunks.
 */
public class TmaxAliveInfo {
}
