/*
 * Extends MetaService so that each insert, update and delete also reaches running instances over
 * JMX, with the per-instance results put into the Spring model under "response". The mbean name
 * and target from the constructor are held until setJmxProxyFactory builds the proxy, so that
 * injection must happen before any after-hook or control call, or metaMBeanProxy is still null.
 */
package com.quaredex.igate.imanager;

import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.service.MetaService;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;

public class CachedMetaService<PK extends Serializable, T extends Serializable> extends MetaService<PK, T> {

    private String mbean;

    private int target;

    protected MetaMBeanProxy metaMBeanProxy;

    public CachedMetaService(String mbean, int target) {
        this.mbean = mbean;
        this.target = target;
    }

    @Autowired
    public void setJmxProxyFactory(JmxProxyFactory jmxProxyFactory) {
        this.metaMBeanProxy = new MetaMBeanProxy(jmxProxyFactory, mbean, target);
    }

    /**
     * The inherited hook runs first, then every target instance is asked to load the entity's key.
     */
    @Override
    public void afterInserted(Serializable entity, Model model) throws Exception {
        super.afterInserted(entity, model);
        model.addAttribute("response", metaMBeanProxy.load(getKey(entity)));
    }

    @Override
    public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
        super.afterUpdated(entity, source, model);
        model.addAttribute("response", metaMBeanProxy.load(getKey(entity)));

    }

    /**
     * Deletion unloads the key on each target instance instead of loading it.
     */
    @Override
    public void afterDeleted(T entity, Model model) throws Exception {
        super.afterDeleted(entity, model);
        model.addAttribute("response", metaMBeanProxy.unload(getKey(entity)));
    }

    /**
     * Returns each target instance's dump of the entity's key, as gathered by MetaMBeanProxy.dump.
     */
    public Collection<InstanceResult> control(String command, String instance, T entity) throws Exception {
        return metaMBeanProxy.dump(getKey(entity));
    }

}
