/*
 * Holds the property keys imanager.field.meta.check and imanager.operation.workspace as shared
 * constants.
 */
package com.quaredex.igate.imanager;

public interface PropertyNames {

    public static final String IMANAGER_FIELD_META_CHECK = "imanager.field.meta.check";

    public static final String IMANAGER_OPERATION_WORKSPACE = "imanager.operation.workspace";

}
