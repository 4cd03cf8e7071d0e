/*
 * Builds interface metadata from a function defined in a remote SAP system and registers it in two
 * steps. struct logs on with the posted fields through the JCo destination named "explorer" and
 * reads the function template. It turns the template into request and response records and keeps
 * the result in the session under the X-IMANAGER-WINDOW header value. regist must follow with the
 * same header: it takes those records from the session, attaches the posted ids and validates. It
 * then inserts the interface with one response and a recognize entry. Both handlers catch every
 * Throwable and report it as the "error" model attribute.
 */
package com.quaredex.igate.imanager.sapinterface;

import com.quaredex.igate.connector.sap.JcoInitializer;
import com.quaredex.igate.imanager.interfaces.InterfaceService;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.InterfaceResponse;
import com.quaredex.igate.repository.meta.InterfaceResponsePK;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.imanager.controller.DaoController;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunctionTemplate;

import java.util.ArrayList;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(SapInterfaceController.URI)
public class SapInterfaceController extends DaoController<String, Interface> {

    public static final String URI = "/igate/sapInterface";
    /**
     * Kept with its concrete type because regist calls unformalize, the two-argument insert and
     * afterInserted on it.
     */
    protected InterfaceService interfaceService;

    /**
     * The service also backs the inherited handlers.
     */
    @Autowired
    public void setInterfaceService(InterfaceService interfaceService) {
        this.interfaceService = interfaceService;
        setService(interfaceService);
    }
    
    public SapInterfaceController() {
        super("InterfaceEditor");
    }

	@RequestMapping(value = "/struct", method = RequestMethod.POST)
    public void struct(@RequestHeader(name = "X-IMANAGER-WINDOW", required = false, defaultValue = "") String windowId
            , @RequestParam("client") String client
            , @RequestParam("user") String user
            , @RequestParam("passwd") String passwd
            , @RequestParam(value = "lang", required = false) String lang
            , @RequestParam("ashost") String ashost
            , @RequestParam("sysnr") String sysnr
            , @RequestParam(value = "gwhost", required = false) String gwhost
            , @RequestParam(value = "gwserv", required = false) String gwserv
            , @RequestParam("functionName") String functionName
            , Model model) {


        // Logon settings for the JCo client; the required request parameters go in unchecked,
        // since Spring refuses the request when one is absent.
        Properties properties = new Properties();
        properties.setProperty("jco.client.client", client);
        properties.setProperty("jco.client.user", user);
        properties.setProperty("jco.client.passwd", passwd);
        properties.setProperty("jco.client.ashost", ashost);
        properties.setProperty("jco.client.sysnr", sysnr);
        // The language is optional and set only when posted.
        if (null != lang)
            properties.setProperty("jco.client.lang", lang);
        // Gateway host and service are set as a pair, and only gwserv decides whether they are
        // added.
        if (null != gwserv) {
            properties.setProperty("jco.client.gwhost", gwhost);
            properties.setProperty("jco.client.gwserv", gwserv);
        }
        
        // Registers the settings under the fixed name "explorer" so the lookup below connects with
        // them; the finally block removes them again.
        JcoInitializer.getInstance().setDestinationProperties("explorer", properties);
        
        try {
            JCoDestination destination = JCoDestinationManager.getDestination("explorer");
            
            // Reads the function's parameter layout from the remote repository; the interface name
            // is taken from the template, not from the posted functionName.
            JCoFunctionTemplate struct = destination.
                    getRepository().
                    getFunctionTemplate(functionName);
            
            Interface interfaceMeta = new Interface();
            interfaceMeta.setInterfaceName(struct.getName());
            
            // These records are the ones regist later reuses, so struct has to run before regist
            // for the same window.
            interfaceMeta.setRequestRecordObject(JcoInitializer.getInstance().makeRequestRecord(struct));
            interfaceMeta.setResponseRecordObject(JcoInitializer.getInstance().makeResponseRecord(struct));
            
            // Keyed by window id so several editor windows in one session each keep their own
            // pending structure.
            httpSession.setWhere(windowId, interfaceMeta);
            
            model.addAttribute("object", interfaceMeta);

        } catch (Throwable t) {
            // Any logon, lookup or record-building failure reaches the page as an error instead of
            // escaping the handler.
            model.addAttribute("error", unwrapThrowable(t));
        }
        finally {
            // Runs on success and failure alike, so the posted logon settings do not stay
            // registered after the request.
            JcoInitializer.getInstance().setDestinationProperties("explorer", null);
        }
    }
    
    @RequestMapping(value = "/regist", method = RequestMethod.POST)
    public void regist(@RequestHeader(name = "X-IMANAGER-WINDOW", required = false, defaultValue = "") String windowId
            , @ModelAttribute Interface entity
            , BindingResult bindingResult
            , Model model) {
        
        try {
            // Object stored by struct for this window; if it is not an Interface the cast throws,
            // and that exception, like any other here, ends in the error attribute.
            Interface struct = (Interface) httpSession.getWhere(windowId);
            
            // Request record from the session object, given the posted request record id; the
            // bound entity's own record is replaced.
            entity.setRequestRecordObject(struct.getRequestRecordObject());
            entity.getRequestRecordObject().setRecordId(entity.getRequestRecordId());
            
            // The response record is relabelled in place and then attached through a single
            // InterfaceResponse keyed by interface id and response record id.
            struct.getResponseRecordObject().setRecordId(entity.getResponseRecordId());

            InterfaceResponse interfaceResponse = new InterfaceResponse();
            interfaceResponse.setPk(new InterfaceResponsePK(entity.getInterfaceId(), entity.getResponseRecordId()));
            interfaceResponse.setRecordObject(struct.getResponseRecordObject());
            
            entity.setInterfaceResponses(new ArrayList<InterfaceResponse>(1));
            entity.getInterfaceResponses().add(interfaceResponse);
            
            // Validation writes into bindingResult; any error skips the permission call and the
            // insert, leaving the errors in place for the page.
            interfaceService.unformalize(entity, bindingResult, model);
            
            if (0 == bindingResult.getErrorCount()) {
                hasWritePermission(entity, true);
                
                InterfaceRecognize interfaceRecognize = new InterfaceRecognize();
                // Pairs the posted adapter id with the function name read in struct, and links
                // that pair to the new interface id.
                interfaceRecognize.setPk(new RecognizePK(entity.getAdapterId(), struct.getInterfaceName()));
                interfaceRecognize.setInterfaceId(entity.getInterfaceId());

                // Checked first so the entity is dumped to JSON only when info logging is on.
                if (logger.isInfoEnabled()) {
                    MessageLog.info(logger, "IMC00034", "[IMC00034] create the {2} by {0} at {1} : {3}"
                            , new Object[] { httpSession.getUserId()
                                    , httpSession.getRemote()
                                    , entity.getClass().getSimpleName()
                                    , JsonMarshaller.dumpObject(entity)
                    });
                }
                
                // The interface and its recognize entry are handed over in one call, followed by
                // the service's post-insert step.
                interfaceService.insert(entity, interfaceRecognize);

                interfaceService.afterInserted(entity, model);
            }
        } catch (Throwable th) {
            model.addAttribute("error", unwrapThrowable(th));
        }
    }
}
