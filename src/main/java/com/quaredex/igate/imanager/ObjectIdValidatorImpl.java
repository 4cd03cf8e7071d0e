/*
 * Accepts any record id, and requires field, service, interface and query ids to be non-empty Java
 * identifiers.
 */
package com.quaredex.igate.imanager;

public class ObjectIdValidatorImpl implements ObjectIdValidator {

    @Override
    public boolean isValidRecordId(String recordId) {
        // Always true, even for an empty or null id.
        return true;
    }

    @Override
    public boolean isValidFieldId(String fieldId) {
        return isValidId(fieldId);
    }

    @Override
    public boolean isValidServiceId(String serviceId) {
        return isValidId(serviceId);
    }

    @Override
    public boolean isValidInterfaceId(String interfaceId) {
        return isValidId(interfaceId);
    }

    @Override
    public boolean isValidQueryId(String queryId) {
        return isValidId(queryId);
    }

    /**
     * Tests the first character as an identifier start, then every character (the first again) as
     * an identifier part: "order_1" passes, "1order" fails at '1', "a-b" fails at '-', and ""
     * fails the length test; a null id throws NullPointerException on length().
     */
    private boolean isValidId(String id) {
        if (0 < id.length() && Character.isJavaIdentifierStart(id.charAt(0))) {
            for (char c : id.toCharArray()) {
                if (!Character.isJavaIdentifierPart(c)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

}
