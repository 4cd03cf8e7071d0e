/*
 * Keeps scheduler jobs in step with interface metadata and runs an interface when its job fires.
 * As the metadata manager's filter, load schedules or unschedules each interface by its deployment
 * state and schedule type, and unload removes its job. The filter itself is handed to the
 * scheduler as the task, so execute is called back with the schedule name, looks the interface up
 * again through the same manager, and dispatches a request.extract event to the interface's
 * adapter. setMetaManager must be called first, because execute reads interfaces from the manager
 * and every error path logs through its logger.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.policy.InterfacePolicyBean;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.scheduler.ScheduleContext;
import com.quaredex.igate.scheduler.Scheduler;
import com.quaredex.igate.scheduler.Task;
import com.quaredex.igate.scheduler.TaskException;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.igate.util.logging.LogManager;

import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class InterfaceFilter implements MetaManagerFilter<String, Interface>, Task {
    protected static final Pattern patternSystemDate = Pattern.compile("systemDate(\\((-?\\d+)\\)){0,1}");
    protected static final Pattern patternBusinessDate = Pattern.compile("businessDate(\\((-?\\d+)\\)){0,1}");
    protected static final Pattern patternFileDate = Pattern.compile("fileDate(\\((\\d+)(\\,(\\d+)){0,1}\\)){0,1}");
    protected static final Pattern patternSystemDateTime = Pattern.compile("systemDateTime(\\((\\d+)(\\,(\\d+)){0,1}\\)){0,1}");
    
    @Autowired @Qualifier("logTemplate")
    protected HibernateTemplate hibernateTemplate;
    @Autowired @Qualifier("logTransactionTemplate")
    protected TransactionTemplate transactionTemplate;
    @Autowired
    protected IGateInstance iGateInstance;
    @Autowired
    protected TransactionContextBean transactionContextBean;
    @Autowired
    protected InterfacePolicyBean interfacePolicyBean;
    @Autowired
    protected Scheduler scheduler;
    @Autowired
    protected FileUtils fileUtils;
    
    protected MetaManager<String, Interface> metaManager;
    
    /**
     * Hands the same manager to the scheduler as well as keeping it here for lookups and logging.
     */
    public void setMetaManager(MetaManager<String, Interface> metaManager) {
        this.metaManager = metaManager;
        this.scheduler.setInterfaceMetaManager(metaManager);
    }
    
    /**
     * An undeployed interface, or one with schedule type 'O', loses its job. Types 'B' and 'T' are
     * scheduled with the third argument true, 'D' with false, and any other type leaves the
     * current schedule untouched. Failures are only logged, so the entity is always returned and
     * loading goes on with the next one.
     */
    @Override
    public Interface load(Interface entity) {
        try {
            if (this.interfacePolicyBean.isDeployed(entity)) {
                switch (entity.getScheduleType()) {
                case 'B':
                case 'T':
                    this.scheduler.schedule("interface", entity.getInterfaceId(), true, entity.getCronExpression(), entity.getCalendarId(), false, false, this, null);
                    break;
                case 'D':
                    this.scheduler.schedule("interface", entity.getInterfaceId(), false, entity.getCronExpression(), entity.getCalendarId(), false, false, this, null);
                    break;
                case 'O':
                    this.scheduler.unschedule("interface", entity.getInterfaceId());
                    break;
                }
            } else {
                this.scheduler.unschedule("interface", entity.getInterfaceId());
            }
        } catch (Throwable err) {
            if (this.metaManager.logger.isErrorEnabled()) {
                this.metaManager.logger.error(err.getMessage(), err);
            }
        }
        return entity;
    }

    @Override
    public Interface dump(Interface entity) {
        return entity;
    }

    /**
     * Removes the job by the entity's own id rather than by the interfaceId key argument.
     */
    @Override
    public void unload(String interfaceId, Interface entity) {
        this.scheduler.unschedule("interface", entity.getInterfaceId());
    }

    /**
     * Returns false without dispatching when the interface is disabled ('Y'), and true once the
     * adapter event has run. Any failure is logged and rethrown as a TaskException that carries
     * ExceptionManager's handling result.
     */
    @Override
    public boolean execute(ScheduleContext scheduleConText) throws TaskException {
        // Transaction logging starts before the try, so it is already on even when the lookup
        // below fails.
        LogManager.startTransactionLogging();
        try {
            Interface interfaceMeta = this.metaManager.get(scheduleConText.scheduleName);
            if ('Y' == interfaceMeta.getDisabledYn()) return false;
            
            this.transactionContextBean.setValue("IID", interfaceMeta.getInterfaceId());
            this.transactionContextBean.setContext("-Tran-Interface-Response", 'B');
            
            AdapterParameter adapterParameter = new AdapterParameter();
            adapterParameter.setAdapterId(interfaceMeta.getAdapterId());
            adapterParameter.setAdapterEvent("request.extract");
            adapterParameter.setInterface(interfaceMeta);
            // The scheduled fire time is read as local time in the JVM's default zone to build the
            // Date.
            adapterParameter.setScheduledTimestamp(Date.from(scheduleConText.scheduledFireTime.atZone(ZoneId.systemDefault()).toInstant()));
            adapterParameter.setRequestData(scheduleConText.parameter);
            // The file date is set first because the file name and directory calls below read it
            // back from the parameter.
            adapterParameter.setFileDate(fileUtils.getFileDate(interfaceMeta, scheduleConText.scheduledFireTime));
            adapterParameter.setFileName(fileUtils.getFileName(interfaceMeta, scheduleConText.scheduledFireTime, adapterParameter.getFileDate()));
            adapterParameter.put("file.dir", fileUtils.getFileDir(interfaceMeta, scheduleConText.scheduledFireTime, adapterParameter.getFileDate()));
            
            AdapterManagerBean.onEvent(adapterParameter);
            return true;
        } catch (Throwable t) {
            if (this.metaManager.logger.isErrorEnabled()) {
                this.metaManager.logger.error(t.getMessage(), t);
            }
            throw new TaskException(t, ExceptionManager.handleException(t));
        }
    }
    
}
