/*
 * Repository for Connector entities that adds search filters on adapters and socket settings. It
 * also converts between the entity's keyed maps of child rows and their list forms. formalize
 * builds the lists and, for a typed connector, fills in the cipher, require and description fields
 * from definitions stored under "Property.Connector." plus the type, adding any required property
 * not yet present. unformalize rebuilds the maps after a bind with no errors, stamps the connector
 * id on every child key and encrypts values whose definition calls for a cipher.
 */
package com.quaredex.igate.imanager.connector;

import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.ConnectorAdapter;
import com.quaredex.igate.repository.meta.ConnectorDeploy;
import com.quaredex.igate.repository.meta.ConnectorProperty;
import com.quaredex.igate.repository.meta.ConnectorPropertyPK;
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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class ConnectorRepository extends MetaRepository<String, Connector> {

    protected static final String PROPERTY_ID_PRE = "Property.Connector.";

    @Autowired
    protected PropertyRepository propertyRepository;

    public List<Property> getProperties(String connectorType, boolean orderByKey) {
        // Looks up the definitions under PROPERTY_ID_PRE plus the type; for example, type TCP
        // gives Property.Connector.TCP.
        return propertyRepository.getProperties(PROPERTY_ID_PRE + connectorType, true);
    }

    public ConnectorRepository() {
        super(Connector.class);
    }

    @Override
    protected void setWhereCriteria(DetachedCriteria criteria, Connector entity) {
        super.setWhereCriteria(criteria, entity);
        // Matches when the connector's own adapterId contains the text, or when any
        // ConnectorAdapter row correlated through sub.pk.connectorId has an adapter id containing
        // it.
        if (!StringUtils.isBlank(entity.getAdapterId())) {
            DetachedCriteria subCriteria = DetachedCriteria.forClass(ConnectorAdapter.class, "sub");
            subCriteria.add(org.hibernate.criterion.Property.forName("sub.pk.connectorId").eqProperty(criteria.getAlias() + ".connectorId"));

            subCriteria.add(Restrictions.like("pk.adapterId", entity.getAdapterId(), MatchMode.ANYWHERE));
            subCriteria.setProjection(Projections.id());
            criteria
                    .add(Restrictions.or(Restrictions.like("adapterId", entity.getAdapterId(), MatchMode.ANYWHERE), Subqueries.exists(subCriteria)));
        }
        // Requires a ConnectorProperty row for this connector whose key is the local or remote
        // socket address and whose value matches the text as a LIKE pattern. No wildcards are
        // added, so a plain value must match exactly.
        if (!StringUtils.isBlank(entity.getSocketAddress())) {
            DetachedCriteria subCriteria = DetachedCriteria.forClass(ConnectorProperty.class, "sub");
            subCriteria.add(org.hibernate.criterion.Property.forName("sub.pk.connectorId").eqProperty(criteria.getAlias() + ".connectorId"));
            
            subCriteria.add(Restrictions.in("pk.propertyKey", new Object[] {"socket.local.address", "socket.remote.address"}));
            subCriteria.add(Restrictions.like("propertyValue", entity.getSocketAddress()));
            subCriteria.setProjection(Projections.id());
            criteria.add(Subqueries.exists(subCriteria));
        }
        // Port 0 means no port filter. Otherwise the port becomes its decimal text, for example
        // 8080 becomes "8080", and is matched without wildcards against the local or remote socket
        // port property.
        if (0 != entity.getSocketPort()) {
            DetachedCriteria subCriteria = DetachedCriteria.forClass(ConnectorProperty.class, "sub");
            subCriteria.add(org.hibernate.criterion.Property.forName("sub.pk.connectorId").eqProperty(criteria.getAlias() + ".connectorId"));
            
            subCriteria.add(Restrictions.in("pk.propertyKey", new Object[] {"socket.local.port", "socket.remote.port"}));
            subCriteria.add(Restrictions.like("propertyValue", Integer.toString(entity.getSocketPort())));
            subCriteria.setProjection(Projections.id());
            criteria.add(Subqueries.exists(subCriteria));
        }
    }

    @Override
    public void formalize(Connector entity) throws Exception {
        super.formalize(entity);
        entity.setConnectorAdapters(new ArrayList<>(entity.getConnectorAdapter().values()));
        entity.setConnectorDeploies(new ArrayList<>(entity.getConnectorDeploy().values()));

        // Without a connector type no definitions can be looked up, so the properties are only
        // sorted by ConnectorProperty's natural ordering through a TreeSet.
        if (StringUtils.isBlank(entity.getConnectorType())) {
            entity.setConnectorProperties(new ArrayList<>(new TreeSet<ConnectorProperty>(entity.getConnectorProperty().values())));
        } else {
            Set<ConnectorProperty> connectorPropertySet = new TreeSet<ConnectorProperty>();
            for (ConnectorProperty connectorProperty : entity.getConnectorProperty().values()) {
                // Each stored property takes its cipher, require and description fields from the
                // matching definition. A property with no definition is kept as it is.
                Property property = propertyRepository.get(
                        new PropertyPK(PROPERTY_ID_PRE + entity.getConnectorType(), connectorProperty.getPk().getPropertyKey()));
                if (null != property) {
                    connectorProperty.setCipher('Y' == property.getCipherYn());
                    connectorProperty.setRequire('Y' == property.getRequireYn());
                    connectorProperty.setPropertyDesc(property.getPropertyDesc());
                }
                connectorPropertySet.add(connectorProperty);
            }

            // Required definitions are then added as empty entries for this connector. TreeSet.add
            // keeps the element already present when the ordering finds an equal one, so if
            // ConnectorProperty compares by key, a stored value is not replaced by the blank
            // entry.
            for (Property property : propertyRepository.getProperties(PROPERTY_ID_PRE + entity.getConnectorType(), true)) {
                if ('Y' == property.getRequireYn()) {
                    ConnectorProperty connectorProperty = new ConnectorProperty();
                    connectorProperty.setPk(new ConnectorPropertyPK(entity.getConnectorId(), property.getPk().getPropertyKey()));
                    connectorProperty.setCipher('Y' == property.getCipherYn());
                    connectorProperty.setRequire('Y' == property.getRequireYn());
                    connectorProperty.setPropertyDesc(property.getPropertyDesc());
                    connectorPropertySet.add(connectorProperty);
                }
            }

            entity.setConnectorProperties(new ArrayList<>(connectorPropertySet));
        }
    }

    @Override
    public void unformalize(Connector entity, BindingResult bindingResult) throws Exception {
        super.unformalize(entity, bindingResult);

        // The maps are rebuilt only after a bind with no errors. With a null BindingResult, or one
        // that has errors, they are left as they were.
        if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
            entity.setConnectorProperty(new HashMap<ConnectorPropertyPK, ConnectorProperty>());
            if (!CollectionUtils.isEmpty(entity.getConnectorProperties())) {
                for (ConnectorProperty connectorProperty : entity.getConnectorProperties()) {
                    if (!StringUtils.isBlank(entity.getConnectorType())) {
                        Property property = propertyRepository.get(
                                new PropertyPK(PROPERTY_ID_PRE + entity.getConnectorType(), connectorProperty.getPk().getPropertyKey()));
                        // A value is encrypted only when its definition marks cipher as 'Y' and
                        // Password.isCrypted reports it as not yet encrypted. Saving a stored
                        // value again therefore does not encrypt it twice.
                        if (null != property && 'Y' == property.getCipherYn() && !Password.isCrypted(connectorProperty.getPropertyValue())) {
                            connectorProperty.setPropertyValue(Password.encrypt(connectorProperty.getPropertyValue()));
                        }
                    }

                    // The connector id is set on the key before the key goes into the map, because
                    // changing a HashMap key afterwards would leave the entry under its old hash.
                    // Entries with equal keys overwrite earlier ones.
                    connectorProperty.getPk().setConnectorId(entity.getConnectorId());
                    entity.getConnectorProperty().put(connectorProperty.getPk(), connectorProperty);
                }
            }
            
            // Adapters and deploys are handled the same way: each key gets the connector id, and
            // the list is put into a fresh map.
            entity.setConnectorAdapter(new HashMap<>());
            if (!CollectionUtils.isEmpty(entity.getConnectorAdapters())) {
                for (ConnectorAdapter connectorAdapter : entity.getConnectorAdapters()) {
                    connectorAdapter.getPk().setConnectorId(entity.getConnectorId());
                    entity.getConnectorAdapter().put(connectorAdapter.getPk(), connectorAdapter);
                }
            }

            entity.setConnectorDeploy(new HashMap<>());
            if (!CollectionUtils.isEmpty(entity.getConnectorDeploies())) {
                for (ConnectorDeploy connectorDeploy : entity.getConnectorDeploies()) {
                    connectorDeploy.getPk().setConnectorId(entity.getConnectorId());
                    entity.getConnectorDeploy().put(connectorDeploy.getPk(), connectorDeploy);
                }
            }
        }
    }

}
