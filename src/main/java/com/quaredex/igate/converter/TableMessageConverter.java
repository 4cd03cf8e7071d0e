/*
 * Parses an individual log lookup request held in a ValueObject into a Record. A "full" array
 * makes one field per element, named "1", "2" and so on, while a "range" array keeps only its
 * first and last elements as "Begin" and "End". When neither key is present, the nested "row"
 * object is handed to the parent converter. The interface and service variants follow the same
 * steps and differ only in where the record id comes from.
 */
package com.quaredex.igate.converter;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.valueobject.ValueObjectMessageConverter;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import org.apache.commons.logging.Log;

/**
 * 개별 거래 로그 조회를 위한 MessageConverter 클래스
 */
public class TableMessageConverter extends ValueObjectMessageConverter {
    public TableMessageConverter(Adapter adapter, Object data) {
        super(adapter, data);
    }

    /**
     * Interface Request 전문과 레이아웃 정보를 결합하여 Record를 파싱
     * 
     * @param interfaceMeta
     * @param logger
     * @throws IGateException
     */
    @Override
    public Record parseInterfaceRequest(Interface interfaceMeta, Log logger) throws IGateException {
        ValueArray log;
        boolean fullLog;

        // A "full" key takes precedence over "range" and sets fullLog even when its array is
        // empty.
        if (null == (log = (ValueArray) this.value.get("full"))) {
            fullLog = false;
            log = (ValueArray) this.value.get("range");
        } else {
            fullLog = true;
        }

        // With neither key present, the value is narrowed to its "row" sub-object before
        // delegating, so the superclass parses only that object.
        if (log == null) {
            this.value = (ValueObject) this.value.get("row");
            this.record = super.parseInterfaceRequest(interfaceMeta, logger);
        } else {
            String recordId = MessageBeans.SINGLETON.messageBuilder.getInterfaceRequestRecordId(this, interfaceMeta);
            ValueObject vo = new ValueObject();
            int idx;
            // The record is typed 'v', and each key added below gets a matching entry in vo so
            // that parse can fill it.
            this.record = createRecord("EFD_INDIVIDUAL", 'v');

            if (fullLog) {
                // Numbering starts at 1, so a three-element array yields fields "1", "2" and "3"
                // holding the elements in order.
                idx = 1;
                for (Object value : log) {
                    this.record.addRecord(recordId, String.valueOf(idx));
                    vo.put(String.valueOf(idx++), value);
                }
            } else {
                int size = log.size();
                // An empty range adds no fields. For [a, b, c] the fields are Begin=a and End=c,
                // and middle elements are dropped. A one-element range puts that element in both
                // fields.
                if (1 <= size) {
                    this.record.addRecord(recordId, "Begin");
                    vo.put("Begin", log.get(0));
                    this.record.addRecord(recordId, "End");
                    vo.put("End", log.get(size - 1));
                }
            }
            // The value is swapped for vo before parse runs, so parse reads keys that match the
            // field ids just added.
            this.value = vo;
            parse(this.record, logger);
        }
        return this.record;
    }

    /**
     * Service Request 전문과 레이아웃 정보를 결합하여 Record를 파싱
     * 
     * @param service
     * @param logger
     * @throws IGateException
     */
    @Override
    public Record parseServiceRequest(Service service, Log logger) throws IGateException {
        ValueArray log;
        boolean fullLog;

        if (null == (log = (ValueArray) value.get("full"))) {
            fullLog = false;
            log = (ValueArray) value.get("range");
        } else {
            fullLog = true;
        }

        if (log == null) {
            value = (ValueObject) value.get("row");
            record = super.parseServiceRequest(service, logger);
        } else {
            // The record id comes from the service meta here, not from the message builder used on
            // the interface side.
            String recordId = service.getRequestRecordId();
            ValueObject vo = new ValueObject();
            int idx;
            record = createRecord("EFD_INDIVIDUAL", 'v');

            if (fullLog) {
                idx = 1;
                for (Object value : log) {
                    record.addRecord(recordId, String.valueOf(idx));
                    vo.put(String.valueOf(idx++), value);
                }
            } else {
                int size = log.size();
                if (1 <= size) {
                    record.addRecord(recordId, "Begin");
                    vo.put("Begin", log.get(0));
                    record.addRecord(recordId, "End");
                    vo.put("End", log.get(size - 1));
                }
            }
            value = vo;
            parse(record, logger);
        }
        return record;
    }
}
