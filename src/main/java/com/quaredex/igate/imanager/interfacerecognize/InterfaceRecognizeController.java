/*
 * Serves interface recognition metadata under /igate/interfaceRecognize, taking the generic meta
 * editor handling from its base controller and adding one lookup for the recognize entries that
 * reference a given interface id. The injected service is handed to the base class, and the lookup
 * casts that shared service field back to the concrete service type.
 */
package com.quaredex.igate.imanager.interfacerecognize;

import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(InterfaceRecognizeController.URI)
public class InterfaceRecognizeController extends MetaController<RecognizePK, InterfaceRecognize> {

    public final static String URI = "/igate/interfaceRecognize";

    public InterfaceRecognizeController() {
        super("InterfaceEditor");
    }

    @Autowired
    public void setInterfaceRecognizeService(InterfaceRecognizeService interfaceRecognizeService) {
        super.setService(interfaceRecognizeService);
    }

    @RequestMapping(value = "/referencingInterface", method = {RequestMethod.GET})
    public void referencingInterface(@RequestParam String interfaceId, Model model) {
        // The cast depends on the injected setter having stored an InterfaceRecognizeService; the
        // resulting list goes into the model under "object".
        model.addAttribute("object", ((InterfaceRecognizeService) service).referencingInterface(interfaceId));
    }
}
