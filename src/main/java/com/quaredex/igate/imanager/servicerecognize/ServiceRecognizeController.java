/*
 * Serves service recognition records under /igate/serviceRecognize. The base MetaController
 * supplies the generic handlers, and this class adds one lookup of records by service id. The
 * injected ServiceRecognizeService is stored through the base class and cast back for that lookup.
 */
package com.quaredex.igate.imanager.servicerecognize;

import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.igate.repository.meta.ServiceRecognize;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(ServiceRecognizeController.URI)
public class ServiceRecognizeController extends MetaController<RecognizePK, ServiceRecognize>
{
	public static final String URI = "/igate/serviceRecognize";
	
	public ServiceRecognizeController()
	{
		super("ServiceEditor");
	}
	
	@Autowired
	public void setServiceRecognizeService(ServiceRecognizeService serviceRecognizeService)
	{
		// Spring calls this at wiring time, and the service lands in the inherited service field.
		setService(serviceRecognizeService);
	}
	
	@RequestMapping(value="/referencingService", method=RequestMethod.GET)
	public void referencingService(@RequestParam String serviceId, Model model)
	{
		// The cast depends on the setter above having stored a ServiceRecognizeService. The
		// matching records go into the model under "object".
		model.addAttribute("object", ((ServiceRecognizeService)service).referencingService(serviceId));
	}
}
