/*
 * Rolls back the transaction object that a prior begin activity placed in args[0], and always
 * returns 0.
 */
package com.quaredex.igate.activity.query;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.query.TransactionObject;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * 트랜잭션을 롤백한다.
 */
public class RollbackTransaction extends AbstractActivity {

    public RollbackTransaction(Activity meta) {
        super(meta);
    }

    /** @inheritDoc */
    public boolean isSingleton() {
        return true;
    }

    /**
     * 트랜잭션을 롤백한다.
     * 
     * @inheritDoc
     * 
     * @params args[0] : 트랜잭션 개체
     * @return 항상 0
     */
    public int execute(Object... args) throws IGateException {
        ((TransactionObject) args[0]).rollback();
        // Reached only when the rollback itself did not throw.
        return 0;
    }
}
