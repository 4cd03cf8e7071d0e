/*
 * Cached service for interface policies that keeps the interface metadata on running instances in
 * step. When an update moves a policy to a different instance, it looks up the interfaces tied to
 * the policy's adapter and interface type. It then asks the interface MetaMBean to reload each one
 * through a second MetaMBeanProxy for "interface", which setJmxProxyFactory builds alongside the
 * base class setup.
 */
package com.quaredex.igate.imanager.interfacepolicy;

import com.quaredex.igate.context.MetaMBean;
import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.imanager.MetaMBeanProxy;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.igate.repository.meta.InterfacePolicy;
import com.quaredex.igate.repository.meta.InterfacePolicyPK;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;

@Service
public class InterfacePolicyService extends CachedMetaService<InterfacePolicyPK, InterfacePolicy> {

    @Autowired
    @Qualifier("metaTemplate")
    protected HibernateTemplate hibernateTemplate;

    /**
     * Null until setJmxProxyFactory runs, so afterUpdated depends on that injection having
     * happened.
     */
    protected MetaMBeanProxy interfaceMetaMBeanProxy;

    public InterfacePolicyService() {
        super("interfacePolicy", 1);
    }

    @Override
    @Autowired
    public void setJmxProxyFactory(JmxProxyFactory jmxProxyFactory) {
        super.setJmxProxyFactory(jmxProxyFactory);
        this.interfaceMetaMBeanProxy = new MetaMBeanProxy(jmxProxyFactory, "interface", 1);
    }

    @Autowired
    public void setInterfacePolicyRepository(InterfacePolicyRepository interfacepolicyRepository) {
        setRepository(interfacepolicyRepository);
    }

    public List<InterfacePolicy> referencingOperation(String operationId) {
        return ((InterfacePolicyRepository) this.repository).referencingOperation(operationId);
    }

    @Override
    public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
        super.afterUpdated(entity, source, model);
        // Objects.equals treats two null instance ids as equal and a null against a value as a
        // change. Only an actual change of instance triggers the reload.
        if (!Objects.equals(((InterfacePolicy) entity).getInstanceId(), ((InterfacePolicy) source).getInstanceId())) {
            // The adapter id and interface type from the policy key feed the named query
            // "interface.select.adapter", both bound as strings.
            InterfacePolicyPK pk            = getKey(((InterfacePolicy) entity));
            List<String>      interfaceList = (List<String>) hibernateTemplate.executeWithNativeSession(new HibernateCallback<List<String>>() {
                @Override
                public List<String> doInHibernate(Session session) throws HibernateException {
                    return session.createNamedQuery("interface.select.adapter")
                            .setParameter("adapterId", pk.getAdapterId(), StringType.INSTANCE)
                            .setParameter("interfaceType", pk.getInterfaceType(), StringType.INSTANCE)
                            .list();
                }
            });
            // When no interfaces match, no JMX call is made.
            if (!interfaceList.isEmpty()) {
                // The callback receives an instance id and an MBean proxy and calls load for every
                // interface id on that proxy. It returns null because no result is collected.
                this.interfaceMetaMBeanProxy.execute(MetaMBean.class, (instanceId, mbeanProxy) -> {
                    for (String interfaceId : interfaceList) {
                        ((MetaMBean) mbeanProxy).load(interfaceId);
                    }
                    return null;
                });
            }
        }
    }

}
