/*
 * Turns a WebtBuffer into log text: FDL buffers become key=value lines, carray buffers a hex dump
 * limited by size, and any other buffer type only its type name. A null buffer gives the text
 * "null".
 */
package com.quaredex.igate.session.tmax;

import com.quaredex.igate.util.ByteUtils;

import java.util.Enumeration;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtFDLKeyTable;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtFieldElementImpl;

/**
 * WebtBuffer 유틸리티
 */
public class WebtBufferUtils
{

    
    /**
     * 버퍼에 대한 덤프를 생성한다.
     * 
     * @param buffer	버퍼 객체
     * @param size		덤프 사이즈
     * @param charset	문자셋
     * @param webtFDLKeyTable	FDL 키 테이블
     * @return	덤프
     */
    public static String dump(WebtBuffer buffer, int size, String charset, WebtFDLKeyTable webtFDLKeyTable)
    {
        if (null == buffer)
        {
            return "null";
        }
        
        switch (buffer.getBufferType())
        {
            // Writes one line per field element. The key is named from the FDL key table when a
            // table is given and knows the key, otherwise by its numeric key; a null element
            // prints as null.
            case 2:	// FDL 버퍼
                try
                {
                    StringBuffer dump = new StringBuffer();
                    
                    // 모든 필드 조사
                    for (WebtField field : buffer.getFields())
                    {
                        // 필드 엘리먼트를 가져온다
                        for (Enumeration<WebtFieldElement> elements = field.getFieldEnumeration(); elements.hasMoreElements();)
                        {
                            WebtFieldElement element = elements.nextElement();
                            
                            // 키 이름 추출
                            String key = null != webtFDLKeyTable ? webtFDLKeyTable.getKeyName(field.getFieldKey()) : null;
                            
                            if (null == key)
                            {
                                key = Integer.toString(field.getFieldKey());
                            }
                            
                            dump.append('\n').append(key).append('=').append(null == element ? "null" : ((WebtFieldElementImpl)element).getAsString(charset));
                            
                            // Once the text has reached size characters, the remaining elements of
                            // this field are skipped and the outer loop goes on with the next
                            // field. The check follows the append, so the last line may run past
                            // size.
                            if (dump.length() >= size) 
                            {
                                break;
                            }
                        }
                    }
                    
                    // Every line was prefixed with a newline, so the first character is dropped; a
                    // buffer without fields gives an empty string.
                    return dump.length() >= 1 ? dump.substring(1) : "";
                } catch (WebtBufferException e) 
                {
                    // A failure while reading fields is returned as the dump text instead of being
                    // thrown, so the logging call still completes.
                    return e.toString();
                }
            case 4:		// carray 버퍼
                byte[] bytes = ((WebtCarrayBuffer)buffer).getBytes();
                
                // Dumps the carray bytes from offset 0, with size as the length limit and the
                // charset for the text.
                return ByteUtils.hexDump(bytes, 0, size, charset);
            default:
                break;
        }
        
        return buffer.getBufferTypeString();
    }
    
}
