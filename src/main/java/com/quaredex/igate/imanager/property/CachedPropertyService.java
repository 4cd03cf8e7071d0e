/*
 * Extends the inherited property service so that insert, update and delete also push cache changes
 * over JMX. After the parent hook runs, a property whose cache flag is 'Y' is loaded into or
 * unloaded from the cache through a MetaMBeanProxy, and the proxy's response goes into the model
 * under "response".
 */
package com.quaredex.igate.imanager.property;

import com.quaredex.igate.imanager.MetaMBeanProxy;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.imanager.common.property.PropertyService;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.repository.meta.Property;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;

@Service
public class CachedPropertyService extends PropertyService {

	protected MetaMBeanProxy metaMBeanProxy;
	
	@Autowired
	public void setJmxProxyFactory(JmxProxyFactory jmxProxyFactory) {
		
		// The proxy is built only when Spring injects the factory, so metaMBeanProxy stays null
		// until then.
		this.metaMBeanProxy = new MetaMBeanProxy(jmxProxyFactory, "property", 3);
		
	}
	
	@Override
	public void afterInserted(Serializable entity, Model model) throws Exception {
		
		super.afterInserted(entity, model);
		
		if ('Y' != ((Property)entity).getCacheYn()) return;
		
		model.addAttribute("response", metaMBeanProxy.load(getKey((Property)entity)));
		
	}
	
	@Override
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
		
		super.afterUpdated(entity, source, model);
		
		// Skips only when neither the new nor the old row is cached; if caching was turned off
		// (old 'Y', new not), the entity's key is unloaded, otherwise it is loaded again.
		if ('Y' != ((Property)entity).getCacheYn() && 'Y' != ((Property)source).getCacheYn()) return;
		
		model.addAttribute("response", 'Y' == ((Property)entity).getCacheYn() ? metaMBeanProxy.load(getKey((Property)entity)) : metaMBeanProxy.unload(getKey((Property)entity)));
		
	}
	
	@Override
	public void afterDeleted(Property entity, Model model) throws Exception {
		
		super.afterDeleted(entity, model);
		
		if ('Y' != ((Property)entity).getCacheYn()) return;
		
		model.addAttribute("response", metaMBeanProxy.unload(getKey((Property)entity)));
		
	}

	@Override
	public List<InstanceResult> control(String command, String instance, Property entity) throws Exception {
		
		// The command and instance arguments are not used; every control call returns the dump for
		// the entity's key.
		return metaMBeanProxy.dump(getKey(entity));
		
	}
	
}
