package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldCollection;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * 인터페이스 서비스 요청 전문의 유효성을 확인한다.
 */
public class ValidateRequest extends AbstractActivity {

    public ValidateRequest(Activity meta) {
        super(meta);
    }

    /** @inheritDoc */
    public boolean isSingleton() {
        return true;
    }

    /**
     * @inheritDoc
     * 
     * @params args[0] : 입력 Record
     */
    public int execute(Object... args) throws IGateException {
        // Only records and arrays are walked; any other top-level field is accepted without
        // checks, and the result is always 0.
        Record request = (Record) args[0];

        if (this.isFieldCollection(request)) {
            this.validateRequest(request);
        }

        return 0;
    }

    protected boolean isFieldCollection(Field field) {
        // A field counts as a collection when its type is 'R', 'v' (an individual record, such as the
        // parsed interface request) or it is an array, so array elements are validated recursively.
        return 'R' == field.getType() || 'v' == field.getType() || field.isArray();
    }

    protected void validateRequest(FieldCollection fieldCollection) throws IGateException {
        int size = fieldCollection.getSize();

        // Recursion is depth-first in field order, so the first failing leaf in that order decides
        // which error is thrown.
        for (int idx = 0; size > idx; idx++) {
            Field field = fieldCollection.getField(idx);

            if (this.isFieldCollection(field)) {
                this.validateRequest((FieldCollection) field);
            } else if (field.getType() != 'A') {
                Object fieldValueObj = field.getValue();
                // A null value is passed on as null rather than "null", so checkRequired treats it
                // as blank.
                validateRequest(field, (null != fieldValueObj) ? fieldValueObj.toString() : null);
            }
        }
    }

    /**
     * Request 메시지의 각 필드에 대한 속성을 검사한다.
     * 
     * @param field Field
     * @param value 입력 값
     * @throws IGateActivityException ...
     */
    protected void validateRequest(Field field, String value) throws IGateActivityException {
        if (field.isRequired()) {
            this.checkRequired(field, value);
        }

        String fieldValidRange = field.getFieldValidValue();

        if (null != fieldValidRange) {
            // The required check runs first; an optional empty value still has to match an entry
            // in the list when a valid-value list is set.
            this.checkValidValue(field, value, this.makeValidValues(field, fieldValidRange));
        }

    }

    /**
     * 필수 항목 여부 검사
     * 
     * @param field Field
     * @param value 입력 값
     * @throws IGateActivityException ...
     */
    protected void checkRequired(Field field, String value) throws IGateActivityException {
        // Whitespace-only values count as missing, e.g. "  " fails just like null or "".
        if (StringUtils.isBlank(value))
            throw new IGateActivityException(this.getId(), "EGAT0060", "[EGAT0060] The field {0} is required",
                    new Object[] {field.getPath()});
    }

    /**
     * 사용자 정의 값과 비교한다.
     * 
     * @param field Field
     * @param value 입력 값
     * @param validValues 유효한 값 목록
     * @throws IGateActivityException ...
     */
    protected void checkValidValue(Field field, String value, String[] validValues) throws IGateActivityException {
        for (String validValue : validValues) {
            // Matching is exact and case-sensitive; a null value never matches, because equals is
            // called on the list entry.
            if (validValue.equals(value)) {
                return;
            }
        }

        throw new IGateActivityException(getId(), "EGAT0061", "[EGAT0061] The field {0} has invalid value {1}",
                new Object[] {field.getPath(), value});
    }

    /**
     * 검사 범위 구문을 해석한다
     * 
     * @param field Field
     * @param fieldValidRange Field MetaValue
     * @return 유효한 문자열 목록
     */
    protected String[] makeValidValues(Field field, String fieldValidRange) {
        // Empty tokens are dropped, e.g. "A||B|" gives ["A", "B"], so an empty string can never be
        // a valid value.
        return StringUtils.split(fieldValidRange, "|"); // (value1|value2|...)
    }
}
