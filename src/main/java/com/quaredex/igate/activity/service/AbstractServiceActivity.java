/*
 * Template for activities that execute a service: execute rejects restricted services, clears the
 * monitoring service uuid, and then delegates to executeService. The subclass's result is written
 * back into args[0], and any failure is wrapped in activity and service exceptions. The
 * transaction context and restriction beans are static and shared by every subclass instance.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.ServiceRestrictionBean;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateServiceException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * 서비스를 실행한다.
 */
public abstract class AbstractServiceActivity extends AbstractActivity {
    /** @See {@link TransactionContextBean} */
    protected static TransactionContextBean transactionContextBean;

    /** @See {@link ServiceRestrictionBean} */
    protected static ServiceRestrictionBean serviceRestriction;

    /**
     * @inheritDoc
     */
    public AbstractServiceActivity(Activity meta) {
        super(meta);

        // The first instance to be constructed loads both static beans; later constructors see
        // them set and skip the lookup.
        if (null == transactionContextBean) {
            transactionContextBean = TransactionContextBean.getInstance();
            serviceRestriction = (ServiceRestrictionBean) Context.getApplicationContext().getBean("serviceRestriction");
        }
    }

    /**
     * Grants execution when the service in args[1] is not private ('N') or its privilege id
     * matches exactly. Any failure, such as a wrong argument type or a null privilegeId, is logged
     * and yields false.
     */
    protected boolean checkExecutePrivilege(String privilegeId, Object... args) {
        try {
            Service service = (Service) args[1];

            return 'N' == service.getPrivateYn() || privilegeId.equals(service.getPrivilegeId());
        } catch (Throwable ex) {
            if (this.logger.isErrorEnabled()) {
                this.logger.error(ex.getMessage(), ex);
            }
        }

        return false;
    }

    /**
     * 서비스를 수행한다.
     * 
     * @inheritDoc
     * 
     * @params args[0] : 응답 레코드
     * @params args[1] : 서비스 메타
     * @params args[2] : Queueing 여부
     * @params args[3] : Request record
     * @return 항상 0
     */
    public int execute(Object... args) throws Exception {
        Service service = (Service) args[1];

        // A non-null message means the service is restricted at the current time, and the call
        // stops before any work is done.
        String transactionRestrictionMessage = serviceRestriction
                .getTransactionRestrictionMessage(serviceRestriction.getCurrentTime(), service);
        if (null != transactionRestrictionMessage) {
            throw new IGateActivityException(this.getId(), "EGAT0032",
                    "[EGAT0032] The service {0} is restricted. : {1}",
                    new Object[] {service.getServiceId(), transactionRestrictionMessage});
        }

        // Clears the monitoring uuid left by a previous service in this transaction before the new
        // call.
        transactionContextBean.setContext("-Monitor-Service-Uuid", null);

        try {
            // The response record replaces args[0], so it is null for queued or no-response calls.
            args[0] = this.executeService((Record) args[0], service, (Boolean) args[2], (Record) args[3]);
        } catch (Throwable ex) {
            // Every throwable becomes an EGCM0045 service exception nested inside an EGRT0041
            // activity exception that carries this activity's id.
            throw new IGateActivityException(this.getId(),
                    new IGateServiceException(ex, "EGCM0045", "[EGCM0045] Error on the service {0} : {1}",
                            new Object[] {service.getServiceId(), ex.getMessage()}),
                    "EGRT0041", "[EGRT0041] The operation {0} was failed at the activity {1}({2})",
                    new Object[] {"", "", this.getId()});
        }

        return 0;
    }

    protected abstract Record executeService(Record response, Service service, boolean queueing, Record request)
            throws Exception;
}
