package com.quaredex.igate.message.iso8583;

/**
 * Iso8583 데이터 요소 Spec
 */
public class Iso8583DataElement {

    /** 숫자 데이터 유형 */
    public static final char TYPE_NUMBER = 'n';

    /** 문자열 데이터 유형 */
    public static final char TYPE_STRING = 's';

    /** Binary(숫자/문자열 변환 없음) 데이터 유형 */
    public static final char TYPE_BINARY = 'b';

    /** Bitmap index */
    public final int bitmapIndex;

    /** 데이터 유형 */
    public final char dataType;

    /** 데이터 길이 */
    public final int dataLength;

    /** 가변 길이 자릿 수 */
    public final int variableLength;

    /**
     * dataLength is the maximum length for variable fields. The number of length-prefix digits is
     * derived from it.
     */
    public Iso8583DataElement(int bitmapIndex, char dataType, int dataLength, boolean variableLength) {

        this.bitmapIndex = bitmapIndex;
        this.dataType = dataType;
        this.dataLength = dataLength;
        // Fixed fields get 0. Variable fields get 2 digits when the maximum is below 100 and 3
        // otherwise, e.g. 19 gives 2 and 104 or 999 gives 3.
        this.variableLength = variableLength ? dataLength < 100 ? 2 : 3 : 0;
    }

    /**
     * The prefix digit count is given directly here, and 0 means fixed length.
     */
    public Iso8583DataElement(int bitmapIndex, char dataType, int dataLength, int variableLength) {

        this.bitmapIndex = bitmapIndex;
        this.dataType = dataType;
        this.dataLength = dataLength;
        this.variableLength = variableLength;
    }
}
