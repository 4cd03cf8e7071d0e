/*
 * Serves the interface policy editor under "/igate/interfacePolicy". It adds a lookup of the
 * policies that point at a given operation, and the work is delegated to InterfacePolicyService.
 */
package com.quaredex.igate.imanager.interfacepolicy;

import com.quaredex.igate.repository.meta.InterfacePolicy;
import com.quaredex.igate.repository.meta.InterfacePolicyPK;
import com.quaredex.imanager.controller.MetaController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(InterfacePolicyController.URI)
public class InterfacePolicyController extends MetaController<InterfacePolicyPK, InterfacePolicy> {

    public static final String URI = "/igate/interfacePolicy";

    public InterfacePolicyController() {
        super("InterfacePolicyEditor");
    }

    @Autowired
    public void setOperationService(InterfacePolicyService interfacePolicyService) {
        setService(interfacePolicyService);
    }

    /**
     * operationId is a required parameter. The matching policies go into the model as "object", in
     * the order InterfacePolicyRepository sorts them.
     */
    @RequestMapping(value = "/referencingOperation", method = RequestMethod.GET)
    public void referencingOperation(@RequestParam String operationId, Model model) {
        model.addAttribute("object", ((InterfacePolicyService) this.service).referencingOperation(operationId));
    }

}
