/*
 * Sends load, dump and unload calls for a key to one named igate MBean on a set of instances,
 * through JmxProxyFactory.executeMBeans. The target code given at construction picks that set, and
 * the instance list is requested from the factory again on every call rather than stored. The load
 * and unload lambdas return null after their call, while dump passes back what each MBean's dump
 * returns.
 */
package com.quaredex.igate.imanager;

import com.quaredex.igate.context.MetaMBean;
import com.quaredex.igate.imanager.jmx.JmxBatchExecute;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.imanager.repository.InstanceResult;

import java.io.Serializable;
import java.util.List;

public class MetaMBeanProxy {

    /**
     * Prepended to the bean name, so a beanName of "Record" becomes the object name
     * "igate:name=Record".
     */
    public static final String MBEAN_NAME_PREFIX = "igate:name=";

    /**
     * Any target other than TARGET_RUNTIME or TARGET_RUNTIME_LOG, including this one, reaches
     * every instance through getAllInstances.
     */
    public static final int TARGET_ALL = 0;

    public static final int TARGET_RUNTIME = 1;

    public static final int TARGET_RUNTIME_LOG = 3;

    protected final JmxProxyFactory jmxProxyFactory;

    protected final String mbeanName;

    protected final int target;

    public MetaMBeanProxy(JmxProxyFactory jmxProxyFactory, String beanName, int target) {
        this.jmxProxyFactory = jmxProxyFactory;
        this.mbeanName = MBEAN_NAME_PREFIX + beanName;
        this.target = target;
    }

    public JmxProxyFactory getJmxProxyFactory() {
        return jmxProxyFactory;
    }

    public String getMbeanName() {
        return mbeanName;
    }

    public List<InstanceResult> load(final Serializable key) {
        return jmxProxyFactory.executeMBeans(getTargetInstances(), mbeanName, MetaMBean.class,
                (instanceId, mbeanProxy) -> { ((MetaMBean) mbeanProxy).load(key); return null; });
    }

    public List<InstanceResult> dump(final Serializable key) {
        return jmxProxyFactory.executeMBeans(getTargetInstances(), mbeanName, MetaMBean.class,
                (instanceId, mbeanProxy) -> { return ((MetaMBean) mbeanProxy).dump(key); });
    }

    public List<InstanceResult> unload(final Serializable key) {
        return jmxProxyFactory.executeMBeans(getTargetInstances(), mbeanName, MetaMBean.class,
                (instanceId, mbeanProxy) -> { ((MetaMBean) mbeanProxy).unload(key); return null; });
    }

    /**
     * Runs a caller-supplied batch on the same MBean and instance set, with clazz taking the place
     * of MetaMBean.class.
     */
    public List<InstanceResult> execute(Class<?> clazz, JmxBatchExecute execute) {
        return jmxProxyFactory.executeMBeans(getTargetInstances(), mbeanName, clazz, execute);
    }

    public List<String> getTargetInstances() {

        // There is no case for TARGET_ALL or for an unmatched value such as 2; both fall out of
        // the switch to all instances.
        switch (target) {
        case TARGET_RUNTIME:
            return jmxProxyFactory.getRuntimeInstances();
        case TARGET_RUNTIME_LOG:
            return jmxProxyFactory.getRuntimeLogInstances();
        }
        return jmxProxyFactory.getAllInstances();
    }

}
