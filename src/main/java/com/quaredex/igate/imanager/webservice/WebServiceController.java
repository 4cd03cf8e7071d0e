/*
 * Exposes two POST endpoints that turn a web service description into a stored service definition.
 * A struct call builds a WebServiceStructure from the submitted address, keeps it in the HTTP
 * session under the window header and puts it in the model. A later regist call reads that
 * structure back under the same header, picks one service, endpoint and operation by name, and
 * copies the endpoint path, SOAP action and request and response records onto the bound Service
 * before inserting it. Both endpoints report a failure by putting the unwrapped throwable in the
 * model under "error" instead of throwing.
 */
package com.quaredex.igate.imanager.webservice;

import com.quaredex.igate.imanager.service.ServiceService;
import com.quaredex.igate.imanager.webservice.model.WebServiceStructure;
import com.quaredex.igate.imanager.webservice.model.WsdlEndPoint;
import com.quaredex.igate.imanager.webservice.model.WsdlOperation;
import com.quaredex.igate.imanager.webservice.model.WsdlService;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.repository.meta.ServiceProperty;
import com.quaredex.igate.repository.meta.ServicePropertyPK;
import com.quaredex.imanager.controller.DaoController;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;

import java.net.URL;
import java.util.LinkedList;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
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
@RequestMapping(WebServiceController.URI)
public class WebServiceController extends DaoController<String, Service> {
    public static final String URI = "/igate/webservice";

    protected ServiceService serviceService;

    /**
     * The service also backs the inherited handlers.
     */
    @Autowired
    public void setServiceService(ServiceService serviceService) {
        this.serviceService = serviceService;
        setService(serviceService);
    }

    public WebServiceController() {
        super("ServiceEditor");
    }

    @RequestMapping(value = "/struct", method = RequestMethod.POST)
    public void struct(@RequestHeader(name = "X-IMANAGER-WINDOW", required = false, defaultValue = "")
                       String windowId, @RequestParam("address") String address, Model model) {
        try {
            WebServiceStructure struct = new WebServiceStructure(address);

            // Kept per window header, so several editor windows can each hold their own structure.
            // regist casts whatever is stored under the same header back to this type, so struct
            // must run first for that window; when the header is absent, both calls use the empty
            // string as the key.
            httpSession.setWhere(windowId, struct);

            model.addAttribute("object", struct);
        } catch (Throwable th) {
            model.addAttribute("error", unwrapThrowable(th));
        }
    }

    @RequestMapping(value = "/regist", method = RequestMethod.POST)
    public void regist(@RequestHeader(name = "X-IMANAGER-WINDOW", required = false, defaultValue = "")
                       String windowId, @RequestParam("service") String service, @RequestParam("endpoint") String endpoint,
                       @RequestParam("operation") String operation, @ModelAttribute Service entity, BindingResult bindingResult,
                       Model model) {
        try {
            WebServiceStructure struct = (WebServiceStructure) httpSession.getWhere(windowId);

            // Service
            WsdlService wsdlService = null;
            // Each lookup compares names exactly with Objects.equals, and the first match wins.
            for (WsdlService serviceItem : struct.getServiceList()) {
                if (Objects.equals(service, serviceItem.getName())) {
                    wsdlService = serviceItem;
                    break;
                }
            }

            // Endpoint
            WsdlEndPoint wsdlEndPoint = null;
            for (WsdlEndPoint endpointItem : wsdlService.getEndpointList()) {
                if (Objects.equals(endpoint, endpointItem.getName())) {
                    wsdlEndPoint = endpointItem;
                    break;
                }
            }

            // Operation
            WsdlOperation wsdlOperation = null;
            // Operations are taken from the chosen service, not from the chosen endpoint, so the
            // endpoint choice only supplies the URL.
            for (WsdlOperation operationItem : wsdlService.getOperationList()) {
                if (Objects.equals(operation, operationItem.getOperationName())) {
                    wsdlOperation = operationItem;
                    break;
                }
            }

            // Only the path and query of the endpoint URL are kept, and the scheme, host and port
            // are dropped. An unparsable address makes new URL throw MalformedURLException, which
            // lands in the catch below.
            addServiceProperty(entity, "soap.endpoint.url", new URL(wsdlEndPoint.getEndpointUrl()).getFile());

            addServiceProperty(entity, "soap.action", wsdlOperation.getSoapAction());

            // Input
            Record record = wsdlOperation.getInput().getRecord();
            // The records are shaped by the parsed operation but renamed with the record ids the
            // user entered on the form.
            record.setRecordId(entity.getRequestRecordId());
            entity.setRequestRecordObject(record);

            // Output
            record = wsdlOperation.getOutput().getRecord();
            record.setRecordId(entity.getResponseRecordId());
            entity.setResponseRecordObject(record);

            // Runs before the permission check and the insert, and any error it adds to
            // bindingResult ends the request with nothing inserted.
            serviceService.unformalize(entity, bindingResult, model);
            if (0 != bindingResult.getErrorCount()) {
                return;
            }

            hasWritePermission(entity, true);

            // The guard keeps the JSON dump of the entity from being built when info logging is
            // off.
            if (logger.isInfoEnabled()) {
                MessageLog.info(logger, "IMC00034", "[IMC00034] create the {2} by {0} at {1} : {3}", new Object[]{httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(), JsonMarshaller.dumpObject(entity)});
            }

            serviceService.insert(entity);

            serviceService.afterInserted(entity, model);
        } catch (Throwable th) {
            model.addAttribute("error", unwrapThrowable(th));
        }
    }

    /**
     * Appends a property keyed by the service's current id and the given key, with cipher and
     * require both false, and skips null or empty values. The key captures getServiceId() at call
     * time, so the id must already be set. The list is created on first use, and no existing entry
     * is looked up, so two calls with one key add two entries.
     */
    protected void addServiceProperty(Service service, String k, String v) {
        // check
        if (StringUtils.isEmpty(v)) {
            return;
        }
        ServiceProperty serviceProperty = new ServiceProperty();
        serviceProperty.setPk(new ServicePropertyPK(service.getServiceId(), k));
        serviceProperty.setCipher(false);
        serviceProperty.setRequire(false);
        serviceProperty.setPropertyValue(v);
        if (null == service.getServiceProperties()) {
            service.setServiceProperties(new LinkedList<>());
        }
        service.getServiceProperties().add(serviceProperty);
    }
}
