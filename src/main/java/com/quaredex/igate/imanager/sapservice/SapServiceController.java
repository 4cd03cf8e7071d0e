/*
 * Builds service metadata from a function defined in a remote SAP system and registers it in two
 * steps. struct logs on with the posted fields through the JCo destination named "explorer" and
 * reads the function template. It builds a Service with one "sap.function" property plus request
 * and response records, and keeps it in the session under the X-IMANAGER-WINDOW header value.
 * regist must follow with the same header: it copies the stored property list and records onto the
 * posted entity, attaches the posted record ids, validates, and inserts. Both handlers report any
 * Throwable as the "error" model attribute.
 */
package com.quaredex.igate.imanager.sapservice;

import com.quaredex.igate.connector.sap.JcoInitializer;
import com.quaredex.igate.imanager.service.ServiceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.repository.meta.ServiceProperty;
import com.quaredex.igate.repository.meta.ServicePropertyPK;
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
@RequestMapping(SapServiceController.URI)
public class SapServiceController extends DaoController<String, Service> {

    public static final String URI = "/igate/sapService";
    /**
     * Kept with its concrete type because regist calls unformalize, insert and afterInserted on
     * it.
     */
    protected ServiceService serviceService;

    /**
     * The service also backs the inherited handlers.
     */
    @Autowired
    public void setServiceService(ServiceService serviceService) {
        this.serviceService = serviceService;
        setService(serviceService);
    }
    
    public SapServiceController() {
        super("ServiceEditor");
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
            
            JCoFunctionTemplate struct = destination.getRepository().getFunctionTemplate(functionName);
            
            // Both the service name and its single property value come from the template's name
            // rather than from the posted functionName.
            Service entity = new Service();
            entity.setServiceProperties(new ArrayList<ServiceProperty>(1));
            entity.setServiceName(struct.getName());
            ServiceProperty serviceProperty = new ServiceProperty();
            // The key's first part is left empty and the second is "sap.function".
            serviceProperty.setPk(new ServicePropertyPK("", "sap.function"));
            serviceProperty.setPropertyValue(struct.getName());
            entity.getServiceProperties().add(serviceProperty);
            
            entity.setRequestRecordObject(JcoInitializer.getInstance().makeRequestRecord(struct));
            entity.setResponseRecordObject(JcoInitializer.getInstance().makeResponseRecord(struct));
            
            // Keyed by window id so several editor windows in one session each keep their own
            // pending structure; regist reads it back from there.
            httpSession.setWhere(windowId, entity);
            
            model.addAttribute("object", entity);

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
            , @ModelAttribute Service entity
            , BindingResult bindingResult
            , Model model) {
        
        try {
            // If the stored object is not a Service the cast throws, and that exception, like any
            // other here, ends in the error attribute.
            Service struct = (Service) httpSession.getWhere(windowId);
            
            // The property list and both records are replaced by the ones built in struct,
            // whatever the form bound for them.
            entity.setServiceProperties(struct.getServiceProperties());
            
            entity.setRequestRecordObject(struct.getRequestRecordObject());
            // Each record shared with the session object is relabelled in place with the record id
            // the user posted.
            entity.getRequestRecordObject().setRecordId(entity.getRequestRecordId());
            
            entity.setResponseRecordObject(struct.getResponseRecordObject());
            entity.getResponseRecordObject().setRecordId(entity.getResponseRecordId());

            // Validation writes into bindingResult; any error skips the permission call and the
            // insert, leaving the errors in place for the page.
            serviceService.unformalize(entity, bindingResult, model);
            
            if (0 == bindingResult.getErrorCount()) {
                hasWritePermission(entity, true);

                // Checked first so the entity is dumped to JSON only when info logging is on.
                if (logger.isInfoEnabled()) {
                    MessageLog.info(logger, "IMC00034", "[IMC00034] create the {2} by {0} at {1} : {3}"
                            , new Object[] { httpSession.getUserId()
                                    , httpSession.getRemote()
                                    , entity.getClass().getSimpleName()
                                    , JsonMarshaller.dumpObject(entity)
                    });
                }
                
                // Inserts the service with the copied property and records, then runs the
                // service's post-insert step on the model.
                serviceService.insert(entity);

                serviceService.afterInserted(entity, model);
            }
        } catch (Throwable th) {
            model.addAttribute("error", unwrapThrowable(th));
        }
    }
}
