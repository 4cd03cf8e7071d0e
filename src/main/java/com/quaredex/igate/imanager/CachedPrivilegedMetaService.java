/*
 * Does for PrivilegedMeta entities what CachedMetaService does for plain ones. After each insert,
 * update or delete the base hook runs, then the entity's key is loaded into or unloaded from the
 * JMX target instances, and their results go into the model as "response". The proxy exists only
 * once setJmxProxyFactory has been called, so every hook, control and getTargetInstances depend on
 * that injection.
 */
package com.quaredex.igate.imanager;

import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.repository.PrivilegedMeta;
import com.quaredex.imanager.service.PrivilegedMetaService;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;

public class CachedPrivilegedMetaService<PK extends Serializable, T extends PrivilegedMeta>
        extends PrivilegedMetaService<PK, T> {

    private String mbean;

    private int target;

    protected MetaMBeanProxy metaMBeanProxy;

    public CachedPrivilegedMetaService(String mbean, int target) {
        this.mbean = mbean;
        this.target = target;
    }

    @Autowired
    public void setJmxProxyFactory(JmxProxyFactory jmxProxyFactory) {
        this.metaMBeanProxy = new MetaMBeanProxy(jmxProxyFactory, mbean, target);
    }

    /**
     * The hook's parameter is a plain Serializable, so it is cast to T before getKey is called
     * with it; afterUpdated does the same.
     */
    @Override
    public void afterInserted(Serializable entity, Model model) throws Exception {
        super.afterInserted(entity, model);
        model.addAttribute("response", metaMBeanProxy.load(getKey((T) entity)));

    }

    @Override
    public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
        super.afterUpdated(entity, source, model);
        model.addAttribute("response", metaMBeanProxy.load(getKey((T) entity)));

    }

    /**
     * Deletion unloads the key on every target instance rather than reloading it.
     */
    @Override
    public void afterDeleted(T entity, Model model) throws Exception {
        super.afterDeleted(entity, model);
        model.addAttribute("response", metaMBeanProxy.unload(getKey(entity)));
    }

    /**
     * Returns each target instance's dump of the entity's key, as gathered by MetaMBeanProxy.dump.
     */
    @Override
    public Collection<InstanceResult> control(String command, String instance, T entity) throws Exception {
        return metaMBeanProxy.dump(getKey(entity));
    }

    /**
     * Exposes which instances the configured target selects, e.g. the runtime instances when
     * target is MetaMBeanProxy.TARGET_RUNTIME.
     */
    public List<String> getTargetInstances() {
        return metaMBeanProxy.getTargetInstances();
    }
}
