/*
 * Stores instance entities and converts their property map to and from a list, using metadata from
 * the "Property.Instance" group in PropertyRepository. formalize flattens the map into a sorted
 * list, copies cipher, require and description metadata onto each entry, and adds a row for each
 * required key. unformalize rebuilds the map from the bound list, encrypting values whose metadata
 * asks for ciphering.
 */
package com.quaredex.igate.imanager.instance;

import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.InstanceProperty;
import com.quaredex.igate.repository.meta.InstancePropertyPK;
import com.quaredex.imanager.common.property.PropertyRepository;
import com.quaredex.imanager.password.Password;
import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class InstanceRepository extends MetaRepository<String, Instance> {

    /**
     * Metadata group under which every instance property key is looked up.
     */
    protected static final String PROPERTY_ID = "Property.Instance";

    @Autowired
    protected PropertyRepository propertyRepository;

    public InstanceRepository() {
        super(Instance.class);
    }

    @Override
    public void formalize(Instance entity) throws Exception {
        super.formalize(entity);
        // A TreeSet orders the rows and ignores an add its comparison reports equal to a row
        // already present. Stored entries go in first, so a required-key row that compares equal
        // to one of them does not replace it.
        Set<InstanceProperty> instancePropertySet = new TreeSet<>();
        for (InstanceProperty instanceProperty : entity.getInstanceProperty().values()) {
            Property property = propertyRepository.get(new PropertyPK(PROPERTY_ID, instanceProperty.getPk().getPropertyKey()));
            // A key with no metadata keeps the flags it already carries and is still listed.
            if (null != property) {
                instanceProperty.setCipher('Y' == property.getCipherYn());
                instanceProperty.setRequire('Y' == property.getRequireYn());
                instanceProperty.setPropertyDesc(property.getPropertyDesc());
            }
            instancePropertySet.add(instanceProperty);
        }
        // Required rows get the entity's id and the key but no value, so a required key absent
        // from the stored map appears as an empty row.
        for (Property property : propertyRepository.getProperties(PROPERTY_ID, true)) {
            if ('Y' == property.getRequireYn()) {
                InstanceProperty instanceProperty = new InstanceProperty();
                instanceProperty.setPk(new InstancePropertyPK(entity.getInstanceId(), property.getPk().getPropertyKey()));
                instanceProperty.setCipher('Y' == property.getCipherYn());
                instanceProperty.setRequire('Y' == property.getRequireYn());
                instanceProperty.setPropertyDesc(property.getPropertyDesc());
                instancePropertySet.add(instanceProperty);
            }
        }
        entity.setInstanceProperties(new ArrayList<>(instancePropertySet));
    }

    @Override
    public void unformalize(Instance entity, BindingResult bindingResult) throws Exception {
        super.unformalize(entity, bindingResult);
        // The map is rebuilt only when binding produced no errors. With a null BindingResult or
        // any error, the existing map is left as it was.
        if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
            entity.setInstanceProperty(new HashMap<>());
            if (!CollectionUtils.isEmpty(entity.getInstanceProperties())) {
                for (InstanceProperty instanceProperty : entity.getInstanceProperties()) {
                    Property property = propertyRepository.get(new PropertyPK(PROPERTY_ID, instanceProperty.getPk().getPropertyKey()));
                    // The isCrypted check keeps an already encrypted value, such as one loaded and
                    // saved again unchanged, from being encrypted twice. Keys without metadata are
                    // stored as entered.
                    if (null != property && 'Y' == property.getCipherYn() && !Password.isCrypted(instanceProperty.getPropertyValue())) {
                        instanceProperty.setPropertyValue(Password.encrypt(instanceProperty.getPropertyValue()));
                    }
                    // Each key takes the entity's own id before being used as the map key. Entries
                    // whose keys end up equal leave only the last one in the map.
                    instanceProperty.getPk().setInstanceId(entity.getInstanceId());
                    entity.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
                }
            }
        }
    }


    /**
     * Returns the instance property metadata from the same group query formalize uses to find
     * required keys.
     */
    public List<Property> getProperties(boolean orderByKey) {
        return propertyRepository.getProperties(PROPERTY_ID, true);
    }

}
