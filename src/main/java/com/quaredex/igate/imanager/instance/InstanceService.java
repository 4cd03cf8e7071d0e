/*
 * Manages instance entities and reaches running instances of type 'L' or 'T' that carry a
 * "jmx.service.url" property through a JMX proxy for the "igate:name=iGateInstance" MBean. After
 * an update it asks the instance to refresh and reports the outcome in the model. Deletion is
 * refused while the proxy can still be obtained, and scale-out 'T' instances first lose their job,
 * adapter queue and connector deploy rows. control returns the MBean's dump, and getPropertyKeys
 * passes metadata lookups on to InstanceRepository.
 */
package com.quaredex.igate.imanager.instance;

import com.quaredex.igate.context.IGateInstanceMBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.service.MetaService;
import com.quaredex.imanager.view.JsonViewResolver;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;

@Service
public class InstanceService extends MetaService<String, Instance> {

    /**
     * Used here only for the three deploy-row delete queries in delete.
     */
    @Autowired
    @Qualifier("metaTemplate")
    protected ExtendedHibernateTemplate hibernateTemplate;

    @Autowired
    protected JmxProxyFactory jmxProxyFactory;

    @Autowired
    public void setInstanceRepository(InstanceRepository instanceRepository) {
        setRepository(instanceRepository);
    }

    @Override
    public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
        super.afterUpdated(entity, source, model);
        // Only types 'L' and 'T' are contacted. Other types skip the refresh and add no "response"
        // attribute.
        switch (((Instance) entity).getInstanceType()) {
            case 'L':
            case 'T':
                if (null != ((Instance) entity).getProperty("jmx.service.url", null)) {
                    InstanceResult instanceResult = new InstanceResult(((Instance) entity).getInstanceId());
                    // Failures are caught so a refresh problem is reported in the result instead
                    // of thrown from afterUpdated. The response holds the full stack trace or just
                    // the exception text, depending on JsonViewResolver.showStackTrace.
                    try {
                        getIGateInstanceMBean(instanceResult.getInstanceId()).refresh();
                        instanceResult.setSuccess(true);
                    } catch (Throwable th) {
                        instanceResult.setResponse(JsonViewResolver.showStackTrace ? ExceptionUtils.getStackTrace(th) : th.toString());
                        instanceResult.setSuccess(false);
                        // A failure on an instance whose down status is 'Y' goes only into the
                        // result, not into the warn log.
                        if ('Y' != ((Instance) entity).getDownStatus() && logger.isWarnEnabled()) {
                            logger.warn(th.getMessage(), th);
                        }
                    }
                    model.addAttribute("response", Collections.singletonList(instanceResult));
                }
                break;
        }
    }

    @Transactional("metaTransaction")
    @Override
    public Runnable delete(Instance entity) throws Exception {
        switch (entity.getInstanceType()) {
            case 'L':
            case 'T':
                if (null != entity.getProperty("jmx.service.url", null)) {
                    IGateInstanceMBean iGateInstanceMBean = null;
                    // Any error while obtaining the proxy is swallowed and read as the instance
                    // being down. Only a successfully obtained proxy blocks deletion with
                    // EMGM0003.
                    try {
                        iGateInstanceMBean = getIGateInstanceMBean(entity.getInstanceId());
                    } catch (Throwable th) {
                    }
                    if (null != iGateInstanceMBean) {
                        throw new IGateException("EMGM0003", "[EMGM0003] Not downed instance {0}", new Object[] {entity.getInstanceId()});
                    }
                    // The copy loaded by get is passed to evict before super.delete runs on the
                    // entity that was passed in.
                    Instance managed = get(entity.getInstanceId());
                    if (null != managed) {
                        evict(managed);
                    }
                }
                break;
        }
        // The scale-out flag defaults to false when the property is absent. The three named
        // queries remove this instance's deploy rows inside the metaTransaction transaction,
        // before the instance itself is deleted.
        if (entity.getProperty("igate.scaleout", false) && 'T' == entity.getInstanceType()) {
            hibernateTemplate.updateByNamedQueryAndNamedParam("jobDeploy.delete.instance", "instanceId", entity.getInstanceId());
            hibernateTemplate.updateByNamedQueryAndNamedParam("adapterQueueDeploy.delete.instance", "instanceId", entity.getInstanceId());
            hibernateTemplate.updateByNamedQueryAndNamedParam("connectorDeploy.delete.instance", "instanceId", entity.getInstanceId());
        }
        return super.delete(entity);
    }

    @Override
    public List<InstanceResult> control(String command, String instance, Instance entity) {
        // Whatever command and instance are passed, the response is the entity's MBean dump. If
        // the proxy or the dump fails, it is the exception text with success set to false.
        InstanceResult instanceResult = new InstanceResult(entity.getInstanceId());
        try {
            instanceResult.setResponse(getIGateInstanceMBean(instanceResult.getInstanceId()).dump());
            instanceResult.setSuccess(true);
        } catch (Throwable th) {
            if (logger.isWarnEnabled()) {
                logger.warn(th.getMessage(), th);
            }
            instanceResult.setResponse(th.toString());
            instanceResult.setSuccess(false);
        }
        return Collections.singletonList(instanceResult);
    }

    /**
     * Every remote call in this class goes through this lookup, keyed by instance id.
     */
    protected IGateInstanceMBean getIGateInstanceMBean(String instanceId) throws IGateException {
        return this.jmxProxyFactory.getMBeanProxy(instanceId, "igate:name=iGateInstance", IGateInstanceMBean.class);
    }

    public List<Property> getPropertyKeys(boolean orderByKey) {
        return ((InstanceRepository) this.repository).getProperties(orderByKey);
    }

}
