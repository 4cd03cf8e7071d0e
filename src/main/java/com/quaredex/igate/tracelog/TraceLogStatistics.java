/*
 * Declares one hook that builds statistics for a given collection of date strings.
 */
package com.quaredex.igate.tracelog;

import java.util.Collection;

public interface TraceLogStatistics {
    void createStatistics(Collection<String> dates);
}
