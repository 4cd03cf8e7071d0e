package com.quaredex.igate.activity.adapter.file.kftc;

import com.quaredex.igate.repository.meta.Activity;

/**
 * A Kftc0200 transfer whose only change is a 40-byte data offset.
 */
public class KftcGiro extends Kftc0200 {

	public KftcGiro(Activity meta) {
		super(meta);
		this.dataOffset = 40;
	}

}
