/*
 * Functional interface that maps a transaction snapshot to an int result.
 */
package com.quaredex.igate.monitoring;

import com.quaredex.igate.repository.mnt.TransactionSnapshot;

@FunctionalInterface
public interface TransactionSnapshotFilter {

    int test(TransactionSnapshot transactionSnapshot);

}
