/*
 * Runs an interface on demand and records the outcome against today's reserved schedule entry for
 * it. The static executeInterface delegates to the bean instance captured at initialization. That
 * instance prepares the transaction context and adapter parameter, picks a matching reservation
 * from the log database, and fires the request.extract adapter event. Finally it marks the chosen
 * reservation done or failed inside a log transaction.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.log.ReservedSchedule;
import com.quaredex.igate.repository.log.ReservedSchedulePK;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.igate.util.logging.LogManager;

import java.sql.Timestamp;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class InterfaceTrigger {
    @Autowired @Qualifier("logTemplate")
    protected HibernateTemplate hibernateTemplate;
    @Autowired @Qualifier("logTransactionTemplate")
    protected TransactionTemplate transactionTemplate;
    @Autowired
    protected IGateInstance iGateInstance;
    @Autowired
    protected TransactionContextBean transactionContextBean;
    
    /**
     * Set by initialize, so executeInterface may only be called after the container has
     * initialized this bean.
     */
    private static InterfaceTrigger SINGLETON;
    
    @PostConstruct
    public void initialize() {
        SINGLETON = this;
    }
    
    public static void executeInterface(AdapterParameter adapterParameter, boolean isInitContext) throws IGateException {
        SINGLETON.doExecuteInterface(adapterParameter, isInitContext);
    }
    
    /**
     * When isInitContext is true, the transaction context variables are reset first. The interface
     * on adapterParameter must already be set, because its id and adapter id are copied into the
     * context and the parameter before anything else runs.
     */
    @SuppressWarnings("unchecked")
    protected void doExecuteInterface(final AdapterParameter adapterParameter, boolean isInitContext) throws IGateException {
        if (isInitContext) {
            this.transactionContextBean.initVariables();
        }
        
        Interface interfaceMeta = adapterParameter.getInterface();
        LogManager.startTransactionLogging();
        this.transactionContextBean.setValue("IID", interfaceMeta.getInterfaceId());
        this.transactionContextBean.setContext("-Tran-Interface-Response", 'B');
        adapterParameter.setAdapterId(interfaceMeta.getAdapterId());
        adapterParameter.setAdapterEvent("request.extract");
        
        ReservedSchedule reservedSchedule = null;
        Throwable throwable = null;
        try {
            // Matches reservations of type 'I' for this instance and interface whose reserve
            // date-time starts with the first ten characters of the current time, as formatted by
            // PatternUtils.dateFormatConverter. The trailing % makes it a prefix match.
            List<ReservedSchedulePK> list = (List<ReservedSchedulePK>) this.hibernateTemplate.findByNamedQueryAndNamedParam("reservedSchedule.select.today", 
                    new String[] {"reserveDateTime", "instanceId", "reserveSchedule", "scheduleType"}, 
                    new Object[] {PatternUtils.dateFormatConverter.format(System.currentTimeMillis()).substring(0, 10)+"%", this.iGateInstance.getInstanceId(), interfaceMeta.getInterfaceId(), 'I' });
            if (!list.isEmpty()) {
                // The first entry in 'W' status wins at once; otherwise the first entry not in 'D'
                // status is kept, and rows that no longer exist are skipped. For statuses E then
                // W, the W entry is chosen. For D then E, the E entry is chosen. For D alone, none
                // is chosen, so nothing is recorded.
                for (ReservedSchedulePK pk : list) {
                    ReservedSchedule reservedScheduleLocal = this.hibernateTemplate.get(ReservedSchedule.class, pk);
                    if (null == reservedScheduleLocal) continue;
                    
                    if ('W' == reservedScheduleLocal.getExecuteStatus()) {
                        reservedSchedule = reservedScheduleLocal;
                        break;
                    }
                    if ('D' != reservedScheduleLocal.getExecuteStatus() && null == reservedSchedule) {
                        reservedSchedule = reservedScheduleLocal;
                    }
                }
            } else {
                reservedSchedule = null;
            }
            // The adapter event runs after the lookup, so a failure while querying skips the event
            // and leaves no reservation to update.
            AdapterManagerBean.onEvent(adapterParameter);
        } catch (Throwable t) {
            throwable = t;
            throw t;
        } finally {
            // Runs on success and failure alike. The reservation gets status D or E and the
            // completion time; on failure it also gets the message of an IGateException, or the
            // full toString of any other error. That error is still rethrown to the caller.
            if (null != reservedSchedule) {
                reservedSchedule.setExecuteStatus((null == throwable) ? 'D' : 'E');
                reservedSchedule.setExecuteTimestamp(new Timestamp(System.currentTimeMillis()));
                if (null != throwable) {
                    reservedSchedule.setExceptionMessage((throwable instanceof IGateException) ? throwable.getMessage() : throwable.toString());
                }
                final ReservedSchedule reservedScheduleFinal = reservedSchedule;
                // The status change is persisted inside a transaction of the log transaction
                // template.
                this.transactionTemplate.execute(new TransactionCallback<Object>() {
                    @Override
                    public Object doInTransaction(TransactionStatus transactionStatus) {
                        InterfaceTrigger.this.hibernateTemplate.update(reservedScheduleFinal);
                        return null;
                    }
                 });
            }
        }
    }
}
