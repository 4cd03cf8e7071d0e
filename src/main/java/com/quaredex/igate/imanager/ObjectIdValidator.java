/*
 * Declares validity checks for record, field, service, interface and query identifiers.
 */
package com.quaredex.igate.imanager;

import org.springframework.util.ClassUtils;

public interface ObjectIdValidator {

    /**
     * Evaluates to "objectIdValidator", the decapitalized short class name.
     */
    public static final String BEAN = ClassUtils.getShortNameAsProperty(ObjectIdValidator.class);

    boolean isValidRecordId(String recordId);

    boolean isValidFieldId(String fieldId);

    boolean isValidServiceId(String serviceId);

    boolean isValidInterfaceId(String interfaceId);

    boolean isValidQueryId(String queryId);

}
