package com.quaredex.igate.activity.adapter.online.kfb;

import com.quaredex.igate.repository.meta.Activity;

/**
 * KFB 휴면계좌 확인 규약 핸들러
 */
public class KfbInactiveAccount extends KfbPreferredTax
{
	/**
	 * 생성자
	 * 
	 * @param activity activity 객체
	 */
	public KfbInactiveAccount(Activity activity)
	{
		// All parsing is inherited unchanged, so this protocol uses the same field offsets and
		// control message codes as the tax lookup.
		super(activity);
	}
}
