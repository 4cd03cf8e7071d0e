/*
 * Serves the instance editor under both the plain and popup paths. It also turns the instance
 * property metadata from InstanceService into a list of blank InstanceProperty rows, which the
 * view receives as "object".
 */
package com.quaredex.igate.imanager.instance;

import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.InstanceProperty;
import com.quaredex.igate.repository.meta.InstancePropertyPK;
import com.quaredex.imanager.controller.MetaController;
import com.quaredex.imanager.repository.meta.Property;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping({InstanceController.URI, InstanceController.POPUPURI})
public class InstanceController extends MetaController<String, Instance> {

    public static final String URI      = "/igate/instance";
    public static final String POPUPURI = URI + "/popup";

    public InstanceController() {
        super("InstanceEditor");
    }

    @Autowired
    public void setInstanceService(InstanceService instanceService) {
        setService(instanceService);
    }

    // A missing requireFlag binds as false, so every metadata entry is returned; with true, only
    // entries whose require flag is 'Y' are kept. orderByKey arrives as text and goes through
    // Boolean.parseBoolean, so anything but a case-insensitive "true" gives false.
    @RequestMapping(path = "/propertyKeys", method = RequestMethod.GET)
    public void getPropertyKeys(@RequestParam(required = false) String orderByKey, @RequestParam(required = false) boolean requireFlag, Model model) {
        List<InstanceProperty> instanceProperties = new ArrayList<>();
        for (Property property : ((InstanceService) service).getPropertyKeys(Boolean.parseBoolean(orderByKey))) {
            if (requireFlag && 'Y' != property.getRequireYn()) {
                continue;
            }
            // The key pairs the fixed text "tempInstanceID" with the property key.
            // InstanceRepository.unformalize sets the instance id of every bound property to the
            // entity's own id.
            InstancePropertyPK instancePropertyPK = new InstancePropertyPK("tempInstanceID", property.getPk().getPropertyKey());
            InstanceProperty  instanceProperty    = new InstanceProperty();
            instanceProperty.setPk(instancePropertyPK);
            // Metadata flags are characters: only 'Y' maps to true, and any other value, lowercase
            // 'y' included, maps to false.
            instanceProperty.setCipher('Y' == property.getCipherYn());
            instanceProperty.setRequire('Y' == property.getRequireYn());
            instanceProperty.setPropertyValue(property.getPropertyValue());
            instanceProperty.setPropertyDesc(property.getPropertyDesc());

            instanceProperties.add(instanceProperty);
        }
        model.addAttribute("object", instanceProperties);
    }

}
