/*
 * Handles connector metadata at /igate/connector, its popup path and /igate/connectorControl, on
 * top of MetaController. It runs control commands through ConnectorService and returns the service
 * response, plus that connector's snapshot when one instance is named. It searches snapshots for
 * all connectors that match a filter. It also lists the property keys defined for a connector type
 * as blank ConnectorProperty templates. Errors in control and snapshot search go into the model
 * under "error" and are not thrown.
 */
package com.quaredex.igate.imanager.connector;

import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ConnectorProperty;
import com.quaredex.igate.repository.meta.ConnectorPropertyPK;
import com.quaredex.igate.repository.mnt.ConnectorSnapshot;
import com.quaredex.imanager.controller.MetaController;
import com.quaredex.imanager.repository.Pagination;
import com.quaredex.imanager.repository.meta.Property;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = {ConnectorController.URI, ConnectorController.CONTROLURI, ConnectorController.POPUPURI})
public class ConnectorController extends MetaController<String, Connector> {

    public static final String URI = "/igate/connector";

    public static final String CONTROLURI = "/igate/connectorControl";

    public static final String POPUPURI = URI + "/popup";

    public ConnectorController() {
        super("ConnectorEditor");
    }

    @Autowired
    public void setConnectorService(ConnectorService connectorService) {
        setService(connectorService);
    }

    @Override
    @RequestMapping(path = "/control", method = RequestMethod.POST)
    public void control(@RequestParam("command") String command, @RequestParam(name = "instance", required = false, defaultValue = "") String instance, @ModelAttribute Connector entity, BindingResult bindingResult, Model model) throws Exception {
        try {
            // The command result goes into the model first. The snapshot lookup runs only when an
            // instance id is given, so a blank instance yields a response with no object.
            model.addAttribute("response", ((ConnectorService) service).control(command, instance, entity));
            if (!StringUtils.isBlank(instance)) {
                entity.setInstanceId(instance);
                // The entity gets the instance id and is passed both as the only connector to
                // inspect and as the filter. Only the first snapshot returned is exposed.
                List<ConnectorSnapshot> list = ((ConnectorService) service).getSnapshots(Collections.singleton(entity), entity);
                if (!list.isEmpty()) {
                    model.addAttribute("object", list.get(0));
                }
            }
        } catch (Throwable th) {
            model.addAttribute("error", unwrapThrowable(th));
        }
    }

    @RequestMapping(path = "/searchSnapshot", method = RequestMethod.GET)
    public void searchSnapshot(HttpServletRequest request, @ModelAttribute Connector connector, BindingResult bindingResult, Model model) {
        try {
            unformalize(connector);
            Pagination<ConnectorSnapshot> pCs = new Pagination<ConnectorSnapshot>();

            // Connectors are listed with the filter as posted, before socketPortSnapshot replaces
            // its socket port. That parameter therefore affects only the snapshot query, not which
            // connectors are chosen.
            List<Connector> connectorList = service.list(connector);

            if (null != request.getParameter("socketPortSnapshot")) {
                // A non-numeric or empty value becomes 0.
                connector.setSocketPort(NumberUtils.toInt(request.getParameter("socketPortSnapshot")));
            }
            pCs.setPage(((ConnectorService) service).getSnapshots(connectorList, connector));
            model.addAttribute("object", pCs);
        } catch (Throwable th) {
            model.addAttribute("error", unwrapThrowable(th));
        }

    }

    @RequestMapping(path = "/propertyKeys", method = RequestMethod.GET)
    public void getPropertyKeys(@RequestParam(required = false) boolean orderByKey, @RequestParam(required = false) boolean requireFlag, @ModelAttribute Connector connector, Model model) {
        // each the propertyKey value is returned by adding the key attribute information
        List<ConnectorProperty> connectorPropertise = new LinkedList<ConnectorProperty>();
        
        // Builds one template for each property defined for the connector type. When requireFlag
        // is set, only definitions marked 'Y' as required are returned.
        for (Property property : ((ConnectorService)service).getPropertyKeys(connector.getConnectorType(), orderByKey)) {
            if ('Y' != property.getRequireYn() && requireFlag) {
                continue;
            }
            // A fixed placeholder connector id is used because the templates belong to no saved
            // connector yet. The key, cipher and require flags, default value and description come
            // from the definition.
            ConnectorPropertyPK connectorPropertyPK = new ConnectorPropertyPK("tempConnectorID", property.getPk().getPropertyKey());
            ConnectorProperty connectorProperty = new ConnectorProperty();
            connectorProperty.setPk(connectorPropertyPK);
            connectorProperty.setCipher('Y' == property.getCipherYn());
            connectorProperty.setRequire('Y' == property.getRequireYn());
            connectorProperty.setPropertyValue(property.getPropertyValue());
            connectorProperty.setPropertyDesc(property.getPropertyDesc());
            connectorPropertise.add(connectorProperty);
        }
        model.addAttribute("object", connectorPropertise);
    }

}
