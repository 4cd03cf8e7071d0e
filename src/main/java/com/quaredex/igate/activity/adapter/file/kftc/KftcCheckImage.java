/*
 * A Kftc0200 transfer whose only change is a 40-byte data offset.
 */
package com.quaredex.igate.activity.adapter.file.kftc;

import com.quaredex.igate.repository.meta.Activity;

public class KftcCheckImage extends Kftc0200 {

	public KftcCheckImage(Activity meta) {
		super(meta);
		this.dataOffset = 40;
	}

}
