/*
 * Fails the transaction with EGAT0034 when the shared transaction context carries the
 * "-Tran-Service-Fail" flag. The check applies only when no interface service is given or the
 * interface replies synchronously.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateServiceException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * 서비스 응답을 확인한다.
 */
public class VerifyServiceResponse extends AbstractActivity {
    /**
     * Process-wide context bean; the flag and the sync-reply mode read below come from the current
     * transaction.
     */
    protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();

    public VerifyServiceResponse(Activity activity) {
        super(activity);
    }

    /** @inheritDoc */
    public boolean isSingleton() {
        return true;
    }

    /**
     * @inheritDoc
     * @params args[0] : 인터페이스 오브젝트
     * @return 0
     */
    public int execute(Object... args) throws Exception {
        InterfaceService interfaceService = (InterfaceService) args[0];

        // Both conditions are needed: a set fail flag in an async-reply interface passes through
        // and returns 0.
        if ((null == interfaceService || transactionContextBean.isSyncReplyInterface())
                && transactionContextBean.isContext("-Tran-Service-Fail")) {
            // The reported service id comes from the interface key, or from the "SID" transaction
            // value when no interface was given.
            throw new IGateServiceException("EGAT0034", "[EGAT0034] Fail on the service {0}",
                    new Object[] {(null != interfaceService) ? interfaceService.getPk().getServiceId()
                            : TransactionContext.getValue("SID", (String) null)});
        }

        return 0;
    }
}
