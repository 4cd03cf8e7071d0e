/*
 * Web controller for activity metadata under the two mapped base paths, leaving create, read,
 * update and delete handling to the inherited MetaController and an injected ActivityService. It
 * adds a GET endpoint that returns the known parameter types. It also overrides both write checks
 * so that an activity whose type is 'F' can never be written: isWritePermitted answers false and
 * hasWritePermission throws NoPrivilegeException. Null entities and every other type fall through
 * to the parent rules.
 */
package com.quaredex.igate.imanager.activity;

import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.imanager.controller.MetaController;
import com.quaredex.imanager.controller.NoPrivilegeException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(path={ActivityController.URI, ActivityController.POPUPURI})
public class ActivityController extends MetaController<String, Activity> {
	public static final String URI = "/igate/activity"; // activity
	public static final String POPUPURI = "/igate/activity/popup"; // activity
	
	// constructor
	public ActivityController() {
		super("ActivityEditor");
	}
	
	// setter
	@Autowired
	public void setActivityService(ActivityService adapterService) {
		// The parameter is stored as the inherited service, which getParameterTypes later casts
		// back to ActivityService.
		setService(adapterService);
	}

	/**
	 * get parameterTypes
	 * @param model
	 */
	@RequestMapping(path={"/parameterTypes"}, method={RequestMethod.GET})
	public void getParameterTypes(Model model) {
		// The cast is valid only because setActivityService is the way the service gets injected.
		model.addAttribute("object", ((ActivityService) service).getParameterTypes());
	}

	@Override
	protected boolean isWritePermitted(Activity entity) {
		if(null == entity || 'F' != entity.getActivityType())
			return super.isWritePermitted(entity);
		else
			return false;
	}
	
	@Override
	protected void hasWritePermission(Activity entity, boolean isCandidate) {
		if(null == entity || 'F' != entity.getActivityType())
			super.hasWritePermission(entity, isCandidate);
		else
			throw new NoPrivilegeException(writePrivilege);
	}
}
