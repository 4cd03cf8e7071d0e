/*
 * Serves service policy records under /igate/servicePolicy. The base MetaController supplies the
 * generic handlers, and this class adds one lookup of policies by activity. The injected
 * ServicePolicyService is handed to the base class, and the extra handler reads it back from
 * there.
 */
package com.quaredex.igate.imanager.servicepolicy;

import com.quaredex.igate.repository.meta.ServicePolicy;
import com.quaredex.igate.repository.meta.ServicePolicyPK;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(ServicePolicyController.URI)
public class ServicePolicyController extends MetaController<ServicePolicyPK, ServicePolicy>
{
	public static final String URI = "/igate/servicePolicy";
	
	public ServicePolicyController()
	{
		super("ServicePolicyEditor");
	}
	
	@Autowired
	public void setServicePolicyService(ServicePolicyService servicePolicyService)
	{
		// Spring calls this @Autowired setter at wiring time, and the service is stored in the
		// inherited service field.
		setService(servicePolicyService);
	}
	
	@RequestMapping(value="/referencingActivity", method=RequestMethod.GET)
	public void referencingActivity(@RequestParam String activityId, Model model)
	{
		// The cast holds only because the setter above stored a ServicePolicyService. The matching
		// policies are put in the model under "object".
		model.addAttribute("object", ((ServicePolicyService)service).referencingActivity(activityId));
	}
}
