/*
 * Handles web requests for interface restriction rules under /igate/interfaceRestriction, reusing
 * the generic meta editor handling and adding a date format lookup and a reorder action. The date
 * format comes from a system property with a fallback pattern. Reorder renumbers rule priorities
 * through the service, then runs the service's after-update step for each returned rule before
 * reporting OK.
 */
package com.quaredex.igate.imanager.interfacerestriction;

import com.quaredex.igate.repository.meta.InterfaceRestriction;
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
@RequestMapping(InterfaceRestrictionController.URI)
public class InterfaceRestrictionController extends MetaController<String, InterfaceRestriction> {
    public final static String URI = "/igate/interfaceRestriction";

    public InterfaceRestrictionController() {
        super("InterfaceRestrictionEditor");
    }

    @Autowired
    public void InterfaceRestrictionService(InterfaceRestrictionService interfaceRestrictionService) {
        super.setService(interfaceRestrictionService);
    }

    @Override
    public void main(HttpServletRequest request, InterfaceRestriction entity, BindingResult bindingResult, Model model) {
        super.main(request, entity, bindingResult, model);
        // Falls back to HHmmss when igate.transactionRestriction.dateFormat is unset; the property
        // is read on each request, so a changed value applies to the next call.
        model.addAttribute("dateFormat", System.getProperty("igate.transactionRestriction.dateFormat", "HHmmss"));
    }

    @RequestMapping(path = "/dateFormat", method = {RequestMethod.GET})
    public void dateFormat(Model model) {
        // Same lookup as in main, returned alone under "object" for callers that need only the
        // pattern.
        model.addAttribute("object", System.getProperty("igate.transactionRestriction.dateFormat", "HHmmss"));
    }

    @RequestMapping(path = "/reorder", method = {RequestMethod.GET})
    public void reorder(@ModelAttribute InterfaceRestriction interfaceRestriction, BindingResult bindingResult, Model model) {
        try {
            // With binding errors nothing is done and neither "response" nor "error" is set.
            if (0 == bindingResult.getErrorCount()) {
                // Runs before any priority is changed, so anything it throws reaches the catch
                // with nothing renumbered.
                hasWritePermission(interfaceRestriction, true);

                List<InterfaceRestriction> interfaceRestrictionResultList = ((InterfaceRestrictionService) service).updatePriority(interfaceRestriction);
                // Each rule is passed as both old and new value; the list comes back in reverse of
                // listing order because the service adds each entry at its front.
                for (InterfaceRestriction interfaceRestrictionResult : interfaceRestrictionResultList) {
                    ((InterfaceRestrictionService) service).afterUpdated(interfaceRestrictionResult, interfaceRestrictionResult, model);
                }
                model.addAttribute("response", "OK");
            }
        } catch (Throwable th) {
            // Any Throwable, errors included, is reported under "error" instead of propagating.
            model.addAttribute("error", unwrapThrowable(th));
        }
    }
}
