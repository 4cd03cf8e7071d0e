/*
 * Management operations that reload, print or drop a single cached entry by its key.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.jmx.MBean;

import java.io.Serializable;

@MBean
public interface MetaMBean<PK extends Serializable> {
	void load(PK key) throws IGateException;

	String dump(PK key) throws IGateException;

	void unload(PK key) throws IGateException;
}
