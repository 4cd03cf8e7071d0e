package com.quaredex.igate.tracelog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.ArrayImpl;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldCollection;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.json.JsonMessageConverter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.Numeric;
import org.springframework.util.SerializationUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * JsonConverter MBean 구현
 */
public class JsonConverterBean implements JsonConverterMBean {
    protected final Log logger = LogFactory.getLog(getClass());
    
    public JsonConverterBean() {
    }
    
    /**
     * 전달된 전문의 타입을 확인하여 Json 문자열에서 직렬화된 byte 배열로 변환 처리하는 메소드
     * 
     * @param interfaceId 인터페이스 아이디
     * @param isRequest 요청/응답 구분 flag
     * @param convertValue 변환시킬 Json 문자열
     * @return 직렬화된 byte array
     * @throws Exception
     */
    @Override
    public byte[] composeInterface(String interfaceId, boolean isRequest, String convertValue) throws Exception {
        try {
            // Switches the context class loader to the loader of MessageBeans for message class
            // lookups. It is not restored afterwards.
            Thread.currentThread().setContextClassLoader(MessageBeans.SINGLETON.getClass().getClassLoader());
            // The composed message is turned into bytes with Java serialization, the form that
            // parseInterface and parseService accept back.
            return SerializationUtils.serialize(isRequest ? composeInterfaceRequest(interfaceId, convertValue) : composeInterfaceResponse(interfaceId, convertValue));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * 전달된 전문의 타입을 확인하여 Json 문자열에서 직렬화된 byte 배열로 변환 처리하는 메소드
     * 
     * @param serviceId 서비스 아이디
     * @param isRequest 요청/응답 구분 flag
     * @param convertValue 변환시킬 Json 문자열
     * @return 직렬화된 byte array
     * @throws Exception
     */
    @Override
    public byte[] composeService(String serviceId, boolean isRequest, String convertValue) throws Exception {
        try {
            Thread.currentThread().setContextClassLoader(MessageBeans.SINGLETON.getClass().getClassLoader());
            return SerializationUtils.serialize(isRequest ? composeServiceRequest(serviceId, convertValue) : composeServiceResponse(serviceId, convertValue));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * 전달된 전문의 타입을 확인하여 Json 문자열을 반환하는 메소드
     * 
     * @param interfaceId 인터페이스 아이디
     * @param isRequest 요청/응답 구분 flag
     * @param convertValue 변환시킬 byte array
     * @return Json 문자열
     * @throws Exception
     */
    @Override
    public String parseInterface(String interfaceId, boolean isRequest, byte[] convertValue) throws Exception {
        try {
            Thread.currentThread().setContextClassLoader(MessageBeans.SINGLETON.getClass().getClassLoader());
            Object data = SerializationUtils.deserialize(convertValue);
            return isRequest ? parseInterfaceRequest(interfaceId, data) : parseInterfaceResponse(interfaceId, data);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * 전달된 전문의 타입을 확인하여 Json 문자열을 반환하는 메소드
     * 
     * @param serviceId 서비스 아이디
     * @param isRequest 요청/응답 구분 flag
     * @param convertValue 변환시킬 byte array
     * @return Json 문자열
     * @throws Exception
     */
    @Override
    public String parseService(String serviceId, boolean isRequest, byte[] convertValue) throws Exception {
        try {
            Thread.currentThread().setContextClassLoader(MessageBeans.SINGLETON.getClass().getClassLoader());
            Object data = SerializationUtils.deserialize(convertValue);
            return isRequest ? parseServiceRequest(serviceId, data) : parseServiceResponse(serviceId, data);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * 전달된 Interface의 MessageConverter로 파싱한 Record의 문자열 결과를 반환하는 메소드
     * 
     * @param interfaceId 인터페이스 아이디
     * @param isRequest 요청/응답 구분 flag
     * @param convertValue 변환시킬 byte array
     * @return 파싱 결과 문자열
     * @throws Exception
     */
    @Override
    public String dumpInterface(String interfaceId, boolean isRequest, byte[] convertValue) throws Exception {
        try {
            Thread.currentThread().setContextClassLoader(MessageBeans.SINGLETON.getClass().getClassLoader());
            Interface interfaceObject = MessageBeans.SINGLETON.interfaceManager.get(interfaceId);
            // Unlike parseInterface, this returns the record's toString rather than JSON, and
            // parse errors are not swallowed.
            MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(MessageBeans.SINGLETON.adapterManager.get(interfaceObject.getAdapterId()), SerializationUtils.deserialize(convertValue));
            return isRequest ? messageConverter.parseInterfaceRequest(interfaceObject, logger).toString() : messageConverter.parseInterfaceResponse(interfaceObject, logger).toString();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
    
    @Override
    public String dumpData(String adapterId, byte[] convertValue) throws Exception {
        try {
            Thread.currentThread().setContextClassLoader(MessageBeans.SINGLETON.getClass().getClassLoader());
            // Needs only the adapter; the deserialized message is dumped without interface
            // metadata.
            return MessageBeans.SINGLETON.createMessageConverter(MessageBeans.SINGLETON.adapterManager.get(adapterId), SerializationUtils.deserialize(convertValue)).dump();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * 전달된 Json 문자열로 Interface Request 전문으로 변환하는 메소드
     * 
     * @param interfaceId 인터페이스 아이디
     * @param convertValue 변환시킬 Json 문자열
     * @return Interface Request Message
     * @throws Exception
     */
    protected Object composeInterfaceRequest(String interfaceId, String convertValue) throws Exception {
        Interface interfaceObject = MessageBeans.SINGLETON.interfaceManager.get(interfaceId);
        // The converter starts with no data. The JSON is turned into a record and composed, and
        // getComposeValue reads back the composed message.
        MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(MessageBeans.SINGLETON.adapterManager.get(interfaceObject.getAdapterId()), null);
        // The JSON top level must be an object; any other node fails the cast with
        // ClassCastException.
        messageConverter.composeInterfaceRequest(interfaceObject, convertInterfaceRequest(messageConverter, (ObjectNode) new ObjectMapper().readTree(convertValue)), logger);
        return messageConverter.getComposeValue();
    }
    
    /**
     * 전달된 Json 문자열로 Interface Response 전문으로 변환하는 메소드
     * 
     * @param interfaceId 인터페이스 아이디
     * @param convertValue 변환시킬 Json 문자열
     * @return Interface Response Message
     * @throws Exception
     */
    protected Object composeInterfaceResponse(String interfaceId, String convertValue) throws Exception {
        Interface interfaceObject = MessageBeans.SINGLETON.interfaceManager.get(interfaceId);
        MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(MessageBeans.SINGLETON.adapterManager.get(interfaceObject.getAdapterId()), null);
        messageConverter.composeInterfaceResponse(interfaceObject, convertInterfaceResponse(messageConverter, (ObjectNode) new ObjectMapper().readTree(convertValue)), logger);
        return messageConverter.getComposeValue();
    }
    
    /**
     * 전달된 Json 문자열로 Service Request 전문으로 변환하는 메소드
     * 
     * @param serviceId 서비스 아이디
     * @param convertValue 변환시킬 Json 문자열
     * @return Service Request Message
     * @throws Exception
     */
    protected Object composeServiceRequest(String serviceId, String convertValue) throws Exception {
        Service serviceObject = MessageBeans.SINGLETON.serviceManager.get(serviceId);
        MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(MessageBeans.SINGLETON.adapterManager.get(serviceObject.getAdapterId()), null);
        messageConverter.composeServiceRequest(serviceObject, convertServiceRequest(messageConverter, (ObjectNode) new ObjectMapper().readTree(convertValue)), logger);
        return messageConverter.getComposeValue();
    }
    
    /**
     * 전달된 Json 문자열로 Service Response 전문으로 변환하는 메소드
     * 
     * @param serviceId 서비스 아이디
     * @param convertValue 변환시킬 Json 문자열
     * @return Service Response Message
     * @throws Exception
     */
    protected Object composeServiceResponse(String serviceId, String convertValue) throws Exception {
        Service serviceObject = MessageBeans.SINGLETON.serviceManager.get(serviceId);
        MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(MessageBeans.SINGLETON.adapterManager.get(serviceObject.getAdapterId()), null);
        messageConverter.composeServiceResponse(serviceObject, convertServiceResponse(messageConverter, (ObjectNode) new ObjectMapper().readTree(convertValue)), logger);
        return messageConverter.getComposeValue();
    }
    
    /**
     * 전달된 Interface Request 전문을 Json 문자열로 변환하는 메소드
     * 
     * @param interfaceId 인터페이스 아이디
     * @param convertValue 변환시킬 전문 객체
     * @return json 문자열
     * @throws Exception
     */
    protected String parseInterfaceRequest(String interfaceId, Object convertValue) throws Exception {
        Interface interfaceObject = MessageBeans.SINGLETON.interfaceManager.get(interfaceId);
        MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(MessageBeans.SINGLETON.adapterManager.get(interfaceObject.getAdapterId()), convertValue);
        try {
            // A parse failure is logged only at debug level, and whatever record the converter
            // holds is still turned into JSON.
            messageConverter.parseInterfaceRequest(interfaceObject, logger);            
        } catch(Throwable e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
        }
        return convertToJson(messageConverter, messageConverter.getRecord());
    }
    
    /**
     * 전달된 Interface Response 전문을 Json 문자열로 변환하는 메소드
     * 
     * @param interfaceId 인터페이스 아이디
     * @param convertValue 변환시킬 전문 객체
     * @return json 문자열
     * @throws Exception
     */
    protected String parseInterfaceResponse(String interfaceId, Object convertValue) throws Exception {
        Interface interfaceObject = MessageBeans.SINGLETON.interfaceManager.get(interfaceId);
        MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(MessageBeans.SINGLETON.adapterManager.get(interfaceObject.getAdapterId()), convertValue);
        try {
            messageConverter.parseInterfaceResponse(interfaceObject, logger);        
        } catch(Throwable e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
        }
        return convertToJson(messageConverter, messageConverter.getRecord());
    }
    
    /**
     * 전달된 Service Request 전문을 Json 문자열로 변환하는 메소드
     * 
     * @param serviceId 서비스 아이디
     * @param convertValue 변환시킬 전문 객체
     * @return json 문자열
     * @throws Exception
     */
    protected String parseServiceRequest(String serviceId, Object convertValue) throws Exception {
        Service serviceObject = MessageBeans.SINGLETON.serviceManager.get(serviceId);
        MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(MessageBeans.SINGLETON.adapterManager.get(serviceObject.getAdapterId()), convertValue);
        try {
            messageConverter.parseServiceRequest(serviceObject, logger);        
        } catch(Throwable e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
        }
        return convertToJson(messageConverter, messageConverter.getRecord());
    }
    
    /**
     * 전달된 Service Response 전문을 Json 문자열로 변환하는 메소드
     * 
     * @param serviceId 서비스 아이디
     * @param convertValue 변환시킬 전문 객체
     * @return json 문자열
     * @throws Exception
     */
    protected String parseServiceResponse(String serviceId, Object convertValue) throws Exception {
        Service serviceObject = MessageBeans.SINGLETON.serviceManager.get(serviceId);
        MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(MessageBeans.SINGLETON.adapterManager.get(serviceObject.getAdapterId()), convertValue);
        try {
            messageConverter.parseServiceResponse(serviceObject, logger);        
        } catch(Throwable e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
        }
        return convertToJson(messageConverter, messageConverter.getRecord());
    }
    
    /**
     * 전달된 ObjectNode를 message converter를 이용하여 Interface Request Message를 반환하는 메소드
     * 
     * @param messageConverter
     * @param objectNode
     * @return Interface Request Message
     * @throws Exception
     */
    protected Record convertInterfaceRequest(MessageConverter messageConverter, ObjectNode objectNode) throws Exception {
        // All four convert methods are identical. A null parent and index -1 make convertToRecord
        // create the root record and return it.
        return (Record) convertToRecord(messageConverter, null, -1, objectNode);
    }
    
    /**
     * 전달된 ObjectNode를 message converter를 이용하여 Interface Response Message를 반환하는 메소드
     * 
     * @param messageConverter
     * @param objectNode
     * @return Interface Response Message
     * @throws Exception
     */
    protected Record convertInterfaceResponse(MessageConverter messageConverter, ObjectNode objectNode) throws Exception {
        return (Record) convertToRecord(messageConverter, null, -1, objectNode);
    }
    
    /**
     * 전달된 ObjectNode를 message converter를 이용하여 Service Request Message를 반환하는 메소드
     * 
     * @param messageConverter
     * @param objectNode
     * @return Service Request Message
     * @throws Exception
     */
    protected Record convertServiceRequest(MessageConverter messageConverter, ObjectNode objectNode) throws Exception {
        return (Record) convertToRecord(messageConverter, null, -1, objectNode);
    }
    
    /**
     * 전달된 ObjectNode를 message converter를 이용하여 Service Response Message를 반환하는 메소드
     * 
     * @param messageConverter
     * @param objectNode
     * @return Service Response Message
     * @throws Exception
     */
    protected Record convertServiceResponse(MessageConverter messageConverter, ObjectNode objectNode) throws Exception {
        return (Record) convertToRecord(messageConverter, null, -1, objectNode);
    }
    
    /**
     * 전달된 Objectnode를 재귀적으로 조회하면서 Field 객체로 생성하는 메소드
     * 
     * @param messageConverter
     * @param parent
     * @param index
     * @param objectNode
     * @return Field 객체
     * @throws Exception 
     */
    protected Field convertToRecord(MessageConverter messageConverter, FieldCollection parent, int index, ObjectNode objectNode) throws Exception {
        char type = objectNode.get("type").asText().charAt(0);
        String fieldId = objectNode.get("fieldId").asText();
        JsonNode values = objectNode.get("value");
        Record record = null;
        // Unknown "class" values are skipped, which leaves the record unchanged.
        switch (objectNode.get("class").asText()) {
        case "Record":
            // Record lookup order: the root when there is no parent, then the indexed element
            // inside an array, then a new individual record for type 'v', then a new named record
            // when the fieldId is absent. Otherwise the existing record is used, so repeated
            // fieldIds fill the same record.
            if (null == parent) {
                parent = record = messageConverter.createRecord(objectNode.get("recordId").asText(), type);
            } else if (0 <= index) {
                record = (Record) parent.getField(index);
            } else if ('v' == type) {
                record = ((RecordImpl) parent).addIndividualRecord(objectNode.get("recordId").asText(), fieldId);
            }  else if (!((Record) parent).hasField(fieldId)) {
                record = ((RecordImpl) parent).addRecord(objectNode.get("recordId").asText(), fieldId);
            } else {
                record = (Record) ((Record) parent).getField(fieldId);
            }
            
            if (null != values) {
                for (JsonNode value : (ArrayNode) values) {
                    // Children carry index -1, so they are found by fieldId within this record.
                    convertToRecord(messageConverter, record, -1, (ObjectNode) value);
                }
            }
            break;
        case "Array":
            // The array must already exist in the parent record. Elements are addressed by their
            // position in the JSON: 0, 1, 2 and so on.
            ArrayImpl array = (ArrayImpl) ((Record) parent).getField(fieldId);
            
            if (null != values) {
                int idx = 0;

                for (JsonNode value : (ArrayNode) values) {
                    convertToRecord(messageConverter, array, idx++, (ObjectNode) value);
                }
            }
            // Add mode ends after all elements are filled, also when no "value" is given.
            offAddMode(array);
            break;
        case "Field":
            Field field;
            // Inside an array the field is taken by position, elsewhere by fieldId.
            if (0 <= index) {
                field = parent.getField(index);
            } else {
                field = ((Record) parent).getField(fieldId);
            }
            // A missing "value" key leaves the field untouched. An explicit JSON null is a node
            // and is passed on.
            if (null != values) {
                // Raw values are decoded by media type: Base64 for plain, fml and jtf, a JSON tree
                // for json, and a parsed element for xml. Any other media type leaves the field as
                // it was.
                if (Field.FieldType.Raw == field.getFieldType()) {
                    switch (messageConverter.getMediaType()) {
                    case "plain": 
                    case "fml":
                    case "jtf":
                        field.setValue(Base64.getDecoder().decode(values.asText()));
                        break;
                    case "json":
                        // Text is parsed as JSON, so the text {"a":1} becomes an object node
                        // rather than a string.
                        field.setValue(values.isTextual() ? new ObjectMapper().readTree(values.asText()) : values);  
                        break;
                    case "xml":
                        SAXReader saxReader = new SAXReader(DOMDocumentFactory.getInstance());
                        // DOCTYPE 선언을 금지하여 외부 엔티티 처리를 차단
                        saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        Element element = saxReader.read(new StringReader(values.asText())).getRootElement();
                        // Detached from its parsed document so it can stand alone as the field
                        // value.
                        element.setDocument(null);
                        element.setParent(null);
                        field.setValue(element);
                        break;
                    }
                } else {
                    field.setValue(JsonMessageConverter.fromValueNode(values));
                }
            }
            break;
        default:
            break;
        }
        // Returns the parent, which for the root call is the record just created.
        return parent;
    }
    
    protected void offAddMode(ArrayImpl array) throws IGateException {
        array.offAddMode();
    }
    
    /**
     * 레코드로 변환된 메시지를 JSON 형식으로 변환 처리하여 반환하는 메소드
     * 
     * @param messageConverter
     * @param record
     * @return
     * @throws Exception
     */
    protected String convertToJson(MessageConverter messageConverter, Record record) throws Exception {
        return new ObjectMapper().writeValueAsString(convertToJson(messageConverter, JsonNodeFactory.instance.objectNode(), record));
    }
    
    /**
     * Field 객체를 재귀적으로 조회하면서 ObjectNode로 생성하는 메소드
     * 
     * @param objectNode
     * @param field
     * @return ObjectNode 객체
     * @throws Exception
     */
    protected ObjectNode convertToJson(MessageConverter messageConverter, ObjectNode objectNode, Field field) throws Exception {
        objectNode.put("type", Character.toString(field.getType()));
        objectNode.put("fieldPath", field.getPath());
        objectNode.put("fieldId", field.getId());
        objectNode.put("fieldName", field.getName());
        
        if (field instanceof Record) {
            Record record = (Record) field;
            objectNode.put("class", "Record");
            objectNode.put("recordId", record.getRecordId());
            
            if (field.getParent() instanceof Array) {
                // variabled is written only for elements inside an array, and referenceFieldId
                // only when that array is variable.
                objectNode.put("variabled", ((Array) field.getParent()).isVariable());
                if (((Array) field.getParent()).isVariable()) {
                    objectNode.put("referenceFieldId", ((Array) field.getParent()).getReferenceFieldId());
                }
            }
            int size = record.getSize();
            // An empty record gets no "value" key, and when read back it stays empty.
            if (0 < size) {
                ArrayNode arrayNode = objectNode.putArray("value");
                for (int idx = 0; size > idx; ++idx) {
                    convertToJson(messageConverter, arrayNode.addObject(), record.getField(idx));
                }
            }
        } else if (field instanceof Array) {
            Array array = (Array) field;
            objectNode.put("class", "Array");
            objectNode.put("recordId", array.getRecordId());
            objectNode.put("variabled", array.isVariable());
            if (array.isVariable()) {
                objectNode.put("referenceFieldId", array.getReferenceFieldId());
            }

            switch (field.getFieldType()) {
            // Arrays of records carry no length or hidden flag.
            case Record:
                break;
            case Numeric:
            case PackedDecimal:
                // With a positive scale the length reads as "length , scale", e.g. length 10 and
                // scale 2 give "10 , 2". Otherwise it is just "10".
                objectNode.put("fieldLength", 0 >= field.getScale() ? Integer.toString(field.getLength()) : String.format("%d , %d", field.getLength(), field.getScale()));
                objectNode.put("fieldHidden", Boolean.toString(field.isHidden()));
                break;
            default:
                objectNode.put("fieldLength", Integer.toString(field.getLength()));
                objectNode.put("fieldHidden", Boolean.toString(field.isHidden()));
                break;
            }
            if (0 < array.getSize()) {
                ArrayNode arrayNode = objectNode.putArray("value");
                for (Field subField : array) {
                    convertToJson(messageConverter, arrayNode.addObject(), subField);
                }
            }
        } else {
            objectNode.put("class", "Field");

            if (field.getParent() instanceof Array) {
                objectNode.put("variabled", ((Array) field.getParent()).isVariable());
                if (((Array) field.getParent()).isVariable()) {
                    objectNode.put("referenceFieldId", ((Array) field.getParent()).getReferenceFieldId());
                }
            }
            
            Object value = field.getValue();
            if (value instanceof Numeric) {
                // Numeric values are turned into plain numbers before toValueNode sees them.
                value = ((Numeric) value).toNumber();
            }
            try {
                switch (field.getFieldType()) {
                case Raw:
                    JsonNode json;
                    // A null raw value is written as an empty string.
                    if (null == value) {
                        json = JsonMessageConverter.toValueNode("");
                    } else {
                        switch (messageConverter.getMediaType()) {
                        case "plain": 
                        case "fml":
                        case "jtf":
                            // For these media types a raw value must be a byte array. The Base64
                            // text is what convertToRecord decodes back.
                            json = JsonMessageConverter.toValueNode(Base64.getEncoder().encodeToString((byte[]) value));
                            break;
                        case "json":
                            json = (value instanceof JsonNode) ? (JsonNode) value : JsonMessageConverter.toValueNode(value);
                            break;
                        case "xml":
                            StringWriter sw = new StringWriter();
                            new XMLWriter(sw).write((Element) value);
                            json = JsonMessageConverter.toValueNode(sw.toString());
                            break;
                        // An unrecognised media type writes an empty string.
                        default:
                            json = JsonMessageConverter.toValueNode("");
                            break;
                        }
                    }
                    objectNode.set("value", json);
                    // messageType tells the reader how a raw value was encoded.
                    objectNode.put("messageType", messageConverter.getMediaType());
                    break;
                default:
                    // Null values are written as an empty string.
                    objectNode.set("value", JsonMessageConverter.toValueNode(null == value ? "" : value));
                    break;
                }
            } catch(NullPointerException e) {
            }
            switch (field.getFieldType()) {
            case Numeric:
            case PackedDecimal:
                objectNode.put("fieldLength", 0 >= field.getScale() ? Integer.toString(field.getLength()) : String.format("%d , %d", field.getLength(), field.getScale()));
                break;
            default:
                objectNode.put("fieldLength", Integer.toString(field.getLength()));
                break;
            }
            objectNode.put("fieldHidden", Boolean.toString(field.isHidden()));
        }
        return objectNode;
    }
}
