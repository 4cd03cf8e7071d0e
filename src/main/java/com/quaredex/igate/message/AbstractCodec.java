package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * 메시지 필드 값을 암/복호화하는 코덱 액티비티의 상위 클래스
 * 
 */
public abstract class AbstractCodec extends AbstractActivity {

	/**
	 * 기본 생성자
	 * 
	 * @param meta 상속받는 액티비티 메타 객체
	 */
	public AbstractCodec(Activity meta) {
		super(meta);
	}
	
	/**
	 * parse() / compose() 를 사용하므로 execute()는 사용하지 않도록 오버라이드한다.
	 * @throws UnsupportedOperationException 항상 발생
	 */
	@Override
	public final int execute(Object... args) throws Exception {
		// Codecs are driven only through parse and compose; being final, subclasses cannot
		// re-enable execute.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * 메시지 해제 시 호출되어 받은 데이터를 변환해 필드에 반영한다.
	 * 
	 * @param field 변환 결과를 반영할 필드
	 * @param adapter 처리를 수행한 어댑터
	 * @param buffer 변환할 원본 데이터
	 * @throws IGateException
	 */
	public abstract void parse(Field field, Adapter adapter, Object buffer) throws IGateException;
	
	/**
	 * 메시지 압축 시 호출되어 필드 값을 변환한다.
	 * 
	 * @param field 변환을 수행할 필드
	 * @param adapter 처리를 수행한 어댑터 메타 객체
	 * @param value 변환을 수행할 필드 값 (value를 이용하지 않고 field.getXXX()를 이용할 수도 있다)
	 * @return 변환 완료된 값
	 * @throws IGateException
	 */
	public abstract Object compose(Field field, Adapter adapter, Object value) throws IGateException;
	
}
