/*
 * Keeps reply-emulation records in step with the owning service's "emulate.reply.enable" property.
 * get fills each record's replyYn from that property, defaulting to false. Inserts and updates
 * write the record's flag back to the service, and deleting the last record of a service resets
 * the flag to false. Each write loads the service with getWithLock and fails with
 * ResourceLockedException when a lock user is set. It then edits the property map and calls
 * ServiceService update and afterUpdated, using a freshly loaded copy as the source.
 */
package com.quaredex.igate.imanager.replyemulate;

import com.quaredex.igate.imanager.service.ServiceService;
import com.quaredex.igate.repository.log.ReplyEmulate;
import com.quaredex.igate.repository.log.ReplyEmulatePK;
import com.quaredex.igate.repository.meta.ServiceProperty;
import com.quaredex.igate.repository.meta.ServicePropertyPK;
import com.quaredex.imanager.controller.ResourceLockedException;
import com.quaredex.imanager.service.LogSaveService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;

@Service
public class ReplyEmulateService extends LogSaveService<ReplyEmulatePK, ReplyEmulate> {

	@Autowired protected ServiceService serviceService;

	@Autowired
	public void setReplyEmulateRepository(ReplyEmulateRepository replyEmulateRepository) {
		setRepository(replyEmulateRepository);
	}
	
	@Override
	public ReplyEmulate get(ReplyEmulatePK id) {
		ReplyEmulate replyEmulate = super.get(id);
		if (replyEmulate != null) {
			com.quaredex.igate.repository.meta.Service serviceMeta = serviceService.get(id.getServiceId());
			// A missing service gives false, and so does the getProperty default when the service
			// lacks the property.
			replyEmulate.setReplyYn(null != serviceMeta ? serviceMeta.getProperty("emulate.reply.enable", false) : false);
		}
		return replyEmulate;
	}

	@Override
	public void afterInserted(Serializable entity, Model model) throws Exception {
		// The service flag is synchronised before the inherited post-insert handling, so a locked
		// service aborts with ResourceLockedException before that handling runs.
		saveServiceReplyEmulating((ReplyEmulate)entity);
		super.afterInserted(entity, model);
	}

	@Override
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
		saveServiceReplyEmulating((ReplyEmulate)entity);
		super.afterUpdated(entity, source, model);
	}

	@Override
	public void afterDeleted(ReplyEmulate entity, Model model) throws Exception {
		String seviceId = entity.getPk().getServiceId();
		// An empty result means no reply-emulation record remains for this service after the
		// deletion.
		List<ReplyEmulate> list = referencingService(seviceId);
		if (null == list || (null != list && list.size() == 0)) {
			com.quaredex.igate.repository.meta.Service serviceMeta = (com.quaredex.igate.repository.meta.Service)serviceService.getWithLock(seviceId);
			if (null != serviceMeta.getLockUserId()) {
				throw new ResourceLockedException(serviceMeta.getLockUserId());
			}
			// If the service has properties and the flag already reads false, there is nothing to
			// reset; this return also skips super.afterDeleted below.
			if(serviceMeta.getServiceProperty() != null && false == serviceMeta.getProperty("emulate.reply.enable", false)) {
				return;
			}
			if (serviceMeta.getServiceProperty() == null) {
				serviceMeta.setServiceProperty(new HashMap<ServicePropertyPK, ServiceProperty>());
			}
			
			ServiceProperty serviceProperty = new ServiceProperty();
			serviceProperty.setPk(new ServicePropertyPK(serviceMeta.getServiceId(), "emulate.reply.enable"));
			serviceProperty.setPropertyValue(Boolean.toString(false));
			// The old entry is removed under its own key before the new ServiceProperty is put, so
			// the map ends with one entry for this key holding "false".
			ServiceProperty serviceReplayProperty = serviceMeta.getServiceProperty().get(new ServicePropertyPK(serviceMeta.getServiceId(), "emulate.reply.enable"));
			if (serviceReplayProperty != null) {
				serviceMeta.getServiceProperty().remove(serviceReplayProperty.getPk());
			}
			serviceMeta.getServiceProperty().put(serviceProperty.getPk(), serviceProperty);
			com.quaredex.igate.repository.meta.Service sourceService = (com.quaredex.igate.repository.meta.Service) serviceService.get(seviceId);
			// The freshly loaded copy is passed to evict and then serves as the source state for
			// update and afterUpdated, while serviceMeta carries the changed properties.
			serviceService.evict(sourceService);
			serviceService.update( serviceMeta, sourceService);
			serviceService.afterUpdated(serviceMeta, sourceService, new ExtendedModelMap());
		}
		super.afterDeleted(entity, model);
	}

	@Transactional("metaTransaction")
	public void saveServiceReplyEmulating(ReplyEmulate entity) throws Exception {
		com.quaredex.igate.repository.meta.Service serviceMeta = (com.quaredex.igate.repository.meta.Service)serviceService.getWithLock(entity.getPk().getServiceId());
		// Skips all work when nothing would change: with a property map, when the stored flag
		// already equals replyYn; without one, when replyYn is false, since the default already
		// reads false. Example: replyYn true with a stored "false" goes on to write "true".
		if (serviceMeta.getServiceProperty() != null) {
			if (entity.isReplyYn() == serviceMeta.getProperty("emulate.reply.enable", false))
				return;
		} else if (!entity.isReplyYn()){
			return;
		}
		// The lock check comes after the no-change test, so saving a record whose flag is
		// unchanged succeeds even while the service is locked.
		if (null != serviceMeta.getLockUserId()) {
			throw new ResourceLockedException(serviceMeta.getLockUserId());
		}
		if (serviceMeta.getServiceProperty() == null) {
			serviceMeta.setServiceProperty(new HashMap<ServicePropertyPK, ServiceProperty>());
		}
		
		ServiceProperty serviceProperty = new ServiceProperty();
		serviceProperty.setPk(new ServicePropertyPK(serviceMeta.getServiceId(), "emulate.reply.enable"));
		// Boolean.toString stores the flag as the text "true" or "false".
		serviceProperty.setPropertyValue(Boolean.toString(entity.isReplyYn()));
		ServiceProperty serviceReplayProperty = serviceMeta.getServiceProperty().get(new ServicePropertyPK(serviceMeta.getServiceId(), "emulate.reply.enable"));
		if (serviceReplayProperty != null) {
			serviceMeta.getServiceProperty().remove(serviceReplayProperty.getPk());
		}
		serviceMeta.getServiceProperty().put(serviceProperty.getPk(), serviceProperty);
		com.quaredex.igate.repository.meta.Service sourceService = (com.quaredex.igate.repository.meta.Service) serviceService.get(entity.getPk().getServiceId());
		serviceService.update( serviceMeta, sourceService);
		serviceService.afterUpdated(serviceMeta, sourceService, new ExtendedModelMap());
	}

	/**
	 * The controller's lookup and the last-record test in afterDeleted both go through this
	 * repository query.
	 */
	public List<ReplyEmulate> referencingService(String serviceId) {
		return ((ReplyEmulateRepository) repository).referencingService(serviceId);
	}

}
