/*
 * A CMS transfer on Kftc0600 with a 34-byte data offset. Its 16-character key is the first and
 * last characters of the upper-cased organization code, six characters of dttm, then eight
 * characters of the upper-cased user id.
 */
package com.quaredex.igate.activity.adapter.file.kftc;

import com.quaredex.igate.repository.meta.Activity;

public class KftcCms extends Kftc0600 {

	public KftcCms(Activity meta) {
		super(meta);
		dataOffset = 34;
	}

	@Override
	protected char[] getKey(String organization, String authentication, String dttm) {
		char[] key = new char[16];

		organization = organization.toUpperCase();
		key[0] = organization.charAt(0);
		key[1] = organization.charAt(organization.length() - 1);

		System.arraycopy(dttm.toCharArray(), 0, key, 2, 6);

		// Ids shorter than eight characters are padded with Z, so AB12 fills positions 8 to 15
		// with AB12ZZZZ.
		if (8 > authentication.length()) {
			authentication += "ZZZZZZZZ";
		}
		System.arraycopy(authentication.toUpperCase().toCharArray(), 0, key, 8, 8);

		return key;
	}
	
}
