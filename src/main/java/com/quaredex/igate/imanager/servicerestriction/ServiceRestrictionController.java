/*
 * Web endpoints for service restriction rules under /igate/serviceRestriction. The base
 * MetaController supplies the generic handlers. The main view also gets a time format, read from
 * the system property igate.transactionRestriction.dateFormat with "HHmmss" as fallback. The
 * property is read on every request, so a changed value shows up at once. A reorder action runs
 * the service's transactional renumbering of rule priorities, then calls afterUpdated once for
 * each rewritten rule.
 */
package com.quaredex.igate.imanager.servicerestriction;

import com.quaredex.igate.repository.meta.ServiceRestriction;
import com.quaredex.imanager.controller.MetaController;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(ServiceRestrictionController.URI)
public class ServiceRestrictionController extends MetaController<String, ServiceRestriction>
{
	public static final String URI = "/igate/serviceRestriction";
	
	public ServiceRestrictionController()
	{
		super("ServiceRestrictionEditor");
	}
	
	@Autowired
	public void ServiceRestrictionService(ServiceRestrictionService serviceRestrictionService)
	{
		// Spring calls this @Autowired method at wiring time with the service bean, which is
		// stored as the base class's service.
		setService(serviceRestrictionService);
	}
	
	@Override
	public void main(HttpServletRequest request, ServiceRestriction entity, BindingResult bindingResult, Model model)
	{
		super.main(request, entity, bindingResult, model);
		// Added after the base handler runs, so the view sees the same format the /dateFormat
		// endpoint returns.
		model.addAttribute("dateFormat", System.getProperty("igate.transactionRestriction.dateFormat", "HHmmss"));
	}
	
	@RequestMapping(path="/dateFormat", method=RequestMethod.GET)
	public void dateFormat(Model model)
	{
		model.addAttribute("object", System.getProperty("igate.transactionRestriction.dateFormat", "HHmmss"));
	}
	
	@RequestMapping(path="/reorder", method=RequestMethod.GET)
    public void reorder(@ModelAttribute ServiceRestriction serviceRestriction, BindingResult bindingResult, Model model)
    {
        try
        {
            // With any binding error nothing happens, and neither "response" nor "error" is put in
            // the model.
            if (0==bindingResult.getErrorCount())
            {
                // Checked before any update. Whatever it throws is caught below and reported as
                // "error".
                hasWritePermission(serviceRestriction, true);

                List<ServiceRestriction> serviceRestrictionResultList = ((ServiceRestrictionService)service).updatePriority(serviceRestriction);

                // Each renumbered rule is passed as both arguments of afterUpdated, in the order
                // the service returned them: highest new priority first.
                for(ServiceRestriction serviceRestrictionResult : serviceRestrictionResultList)
                {
                    ((ServiceRestrictionService)service).afterUpdated(serviceRestrictionResult, serviceRestrictionResult, model);
                }

                model.addAttribute("response", "OK");
            }
        }
        catch(Throwable th)
        {
            // Any throwable, including one from the transactional renumbering, becomes an "error"
            // model attribute instead of propagating.
            model.addAttribute("error", unwrapThrowable(th));
        }
    }
}
