/*
 * Web controller for adapter metadata mapped under three base paths. It layers adapter-specific
 * endpoints on the inherited MetaController handling through an injected AdapterService. control
 * runs a command and, when an instance is given, refetches that adapter's queue snapshot.
 * searchSnapshot wraps the snapshots of matching adapters in a Pagination, propertyKeys turns the
 * property definitions for an adapter type into AdapterProperty templates, and the referencing
 * endpoints list the adapters that use an operation, record or activity. control and
 * searchSnapshot put failures into the model as "error" instead of throwing them.
 */
package com.quaredex.igate.imanager.adapter;

import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterProperty;
import com.quaredex.igate.repository.meta.AdapterPropertyPK;
import com.quaredex.igate.repository.mnt.QueueSnapshot;
import com.quaredex.imanager.controller.MetaController;
import com.quaredex.imanager.repository.Pagination;
import com.quaredex.imanager.repository.meta.Property;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(path={AdapterController.URI, AdapterController.CONTROLURI, AdapterController.POPUPURI})
public class AdapterController extends MetaController<String, Adapter> {
	public static final String URI = "/igate/adapter"; // adapter
	public static final String POPUPURI = "/igate/adapter/popup"; // adapter
	public static final String CONTROLURI = "/igate/adapterControl"; // adapterControl

	// constructor
	public AdapterController() {
		super("AdapterEditor");
	}
	
	// setter
	@Autowired
	public void setAdapterService(AdapterService adapterService) {
		setService(adapterService);
	}
	
	/**
	 * control
	 */
	@Override
	@RequestMapping(path={"/control"}, method={RequestMethod.POST})
	public void control(@RequestParam("command") String command, @RequestParam(name="instance", required=false, defaultValue="") String instanceId,
			@ModelAttribute Adapter adapter, BindingResult errors, Model model) throws Exception {
		// Any Throwable, including one raised by the snapshot refresh after a successful command,
		// becomes the "error" attribute; a "response" attribute already added stays in the model.
		try {
			// control
			model.addAttribute("response", ((AdapterService) service).control(command, instanceId, adapter));
			
			// reload snapshot
			if(!StringUtils.isBlank(instanceId)) {
				// The bound instanceId is overwritten so the snapshot lookup targets the instance
				// the command went to; the same adapter serves both as the one-element list to
				// look up and as the filter.
				adapter.setInstanceId(instanceId); // new instanceId
				List<QueueSnapshot> snapshots = ((AdapterService) service).getSnapshots(Collections.singleton(adapter), adapter);
				// Only the first snapshot is exposed; when there is none, the model gets no
				// "object" attribute.
				if(!snapshots.isEmpty())
					model.addAttribute("object", snapshots.get(0));
			}
		}
		catch(Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}

	/**
	 * searchSnapshot
	 * @param adapter
	 * @param errors
	 * @param model
	 */
	@RequestMapping(path={"/searchSnapshot"}, method={RequestMethod.GET})
	public void searchSnapshot(@ModelAttribute Adapter adapter, BindingResult errors, Model model) {
		try {
			// searchSnapshot
			unformalize(adapter);
			Pagination<QueueSnapshot> pAs = new Pagination<QueueSnapshot>();
			pAs.setPage(((AdapterService) service).getSnapshots(service.list(adapter), adapter));
			model.addAttribute("object", pAs);
		}
		catch(Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	
	/**
	 * getPropertyKeys 
	 * @param orderByKey
	 * @param requireFlag
	 * @param adapter
	 * @param model
	 */
	@RequestMapping(path={"/propertyKeys"}, method={RequestMethod.GET})
	public void getPropertyKeys(@RequestParam(required = false) boolean orderByKey
			, @RequestParam(required = false) boolean requireFlag, @ModelAttribute Adapter adapter, Model model) {
		// organize
		List<AdapterProperty> aas = new LinkedList<AdapterProperty>();
		for(Property property : ((AdapterService) service).getPropertyKeys(adapter.getAdapterType(), orderByKey)) {
			// With requireFlag true, only definitions whose requireYn is 'Y' are kept; when the
			// parameter is missing it binds as false and every definition is returned.
			if('Y' != property.getRequireYn() && requireFlag) // only required properties
				continue;
			
			// The key carries the fixed adapter id "tempAdapterID"; AdapterRepository.unformalize
			// sets each property key's adapter id to the real one, so this value does not survive
			// a save.
			AdapterPropertyPK pk = new AdapterPropertyPK("tempAdapterID", property.getPk().getPropertyKey());
			AdapterProperty aa = new AdapterProperty();
			aa.setPk(pk);
			aa.setCipher('Y' == property.getCipherYn()); // cipher
			aa.setRequire('Y' == property.getRequireYn());
			// The definition's value becomes the template's starting value, and cipher and require
			// are turned from 'Y' flags into booleans.
			aa.setPropertyValue(property.getPropertyValue());
			aa.setPropertyDesc(property.getPropertyDesc());
			aas.add(aa);
		}
		
		model.addAttribute("object", aas);
	}
	
	/**
	 * referencingOperation
	 * @param operationId
	 * @param model
	 */
	@RequestMapping(value={"/referencingOperation"}, method={RequestMethod.GET})
	public void referencingOperation(@RequestParam String operationId, Model model) {
		// Each referencing endpoint returns the adapter list from the service unchanged, for
		// checking what depends on the given id.
		model.addAttribute("object", ((AdapterService) service).referencingOperation(operationId));
	}
	
	/**
	 * referencingRecord
	 * @param recordId
	 * @param model
	 */
	@RequestMapping(value={"/referencingRecord"}, method={RequestMethod.GET})
	public void referencingRecord(@RequestParam String recordId, Model model) {
		model.addAttribute("object", ((AdapterService) service).referencingRecord(recordId));
	}
	
	/**
	 * referencingActivity
	 * @param activityId
	 * @param model
	 */
	@RequestMapping(value={"/referencingActivity"}, method={RequestMethod.GET})
	public void referencingActivity(@RequestParam String activityId, Model model) {
		model.addAttribute("object", ((AdapterService) service).referencingActivity(activityId));
	}
}
