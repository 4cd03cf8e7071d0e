/*
 * Lets a user set the status of a SafMessage log record through two POST actions, added to the
 * handlers inherited from DaoController. Each action first makes the write-permission call on the
 * bound entity. It then calls the matching SafMessageService method and puts "OK" under "response"
 * in the model.
 */
package com.quaredex.igate.imanager.safmessage;

import com.quaredex.igate.repository.log.SafMessage;
import com.quaredex.igate.repository.log.SafMessagePK;
import com.quaredex.imanager.controller.DaoController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = SafMessageController.URI)
public class SafMessageController extends DaoController<SafMessagePK, SafMessage> {

    /**
     * Base path for this controller; the two action paths below are relative to it.
     */
    public static final String URI = "/igate/safMessage";

    public SafMessageController() {
        // Editor name handed to DaoController.
        super("SafMessageEditor");
    }
    
    @Autowired
    public void setFileRepositoryService(SafMessageService safMessageService) {
        // Stored as the inherited service field, which both actions cast back to SafMessageService
        // to reach its update methods.
        setService(safMessageService);
    }
    
    @RequestMapping(path="/updateReady", method=RequestMethod.POST)
    public void updateReady(@ModelAttribute SafMessage entity, BindingResult bindingResult, Model model)
            throws Exception {
        // Comes before the update, so the status change runs only after this call has returned.
        hasWritePermission(entity, true);
        ((SafMessageService)service).updateReady(entity);
        
        // Reached only when the update returned without throwing; an exception skips it.
        model.addAttribute("response", "OK");
    }
    
    @RequestMapping(path="/updateCancel", method=RequestMethod.POST)
    public void updateCancel(@ModelAttribute SafMessage entity, BindingResult bindingResult, Model model)
            throws Exception {
        hasWritePermission(entity, true);
        ((SafMessageService)service).updateCancel(entity);
        
        model.addAttribute("response", "OK");
    }
}
