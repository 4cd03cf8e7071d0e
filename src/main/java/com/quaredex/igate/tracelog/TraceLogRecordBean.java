/*
 * Turns a record into a JSON array string by walking its field tree depth-first. Each field adds
 * one object with its id and name. A collection field also gets a "_children" array that holds its
 * sub-fields. Other fields get a type, a length, a value and, when present, a raw value. Hidden
 * fields get a masked value and never a raw value.
 */
package com.quaredex.igate.tracelog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldCollection;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.json.JsonMessageConverter;
import com.quaredex.igate.util.Numeric;

public class TraceLogRecordBean implements TraceLogRecord {

    @Override
    public int getMessageVersion() {
        return (int) 1;
    }

    @Override
    public String toMessage(Record ins) throws Exception {
        return new ObjectMapper().writeValueAsString(toMessage(JsonNodeFactory.instance.arrayNode(), ins));
    }

    /**
     * Appends the object for this field to parent and returns that same parent, so the top-level
     * call gets back the whole filled array.
     */
    protected ArrayNode toMessage(ArrayNode parent, Field field) throws Exception {
        ObjectNode objAdd = parent.addObject();
        // A negative array index means the field is not an array element, so the plain id is used;
        // id "AMT" with index 2 gives "AMT[2]".
        objAdd.put("fieldId", 0 > field.getArrayIndex() ? field.getId() : (field.getId() + "[" + field.getArrayIndex() + "]"));
        objAdd.put("fieldName", field.getName());
        if (field instanceof FieldCollection) {
            FieldCollection rec = (FieldCollection) field;
            ArrayNode anode = objAdd.putArray("_children");
            // Children are added in index order into this field's own "_children" array, so
            // nesting in the JSON follows the record's nesting.
            for (int i = 0, count = (int) rec.getSize(); count > i; ++i) {
                toMessage(anode, rec.getField(i));
            }
        } else {
            objAdd.put("fieldType", java.lang.Character.toString(field.getType()));
            Object v = field.getValue();
            if (v instanceof Numeric) {
                v = ((Numeric) v).toNumber();
            }
            switch (field.getFieldType()) {
                case Numeric:
                case PackedDecimal: {
                    // With scale 0 or below, length 7 gives "7"; with length 7 and scale 2 it
                    // gives "7.2".
                    if (0 >= field.getScale()) {
                        objAdd.put("fieldLength", Integer.toString((int) field.getLength()));
                    } else {
                        objAdd.put("fieldLength", String.format("%d.%d", (int) field.getLength(), (int) field.getScale()));
                    }
                    break;
                }
                case Raw: {
                    objAdd.put("fieldLength", Integer.toString((int) field.getLength()));
                    break;
                }
                default: { // 숫자(float), 문자
                    objAdd.put("fieldLength", Integer.toString((int) field.getLength()));
                }
            }
            try {
                // Raw fields get no "value" entry, so only "rawValue" below can describe them.
                if (Field.FieldType.Raw != field.getFieldType()) {
                    objAdd.set("value", JsonMessageConverter.toValueNode(field.isHidden() ? "*..." : v));
                }
            } catch (NullPointerException ex) {
                // a value that cannot be converted is left out of the output
            }
            // The hidden check keeps masked fields from exposing their raw value next to the
            // "*..." placeholder.
            if (!field.isHidden() && null != ((FieldImpl) field).getRawValue()) {
                objAdd.put("rawValue", ((FieldImpl) field).getRawValue());
            }
        }
        return parent;
    }
}
