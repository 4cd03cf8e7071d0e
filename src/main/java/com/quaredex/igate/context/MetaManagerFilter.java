/*
 * Hooks a MetaManager calls: load before caching, dump before printing, unload after an entry is
 * removed.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;

import java.io.Serializable;

public interface MetaManagerFilter<PK extends Serializable, T extends Serializable> {
	void setMetaManager(MetaManager<PK, T> metaManager);

	T load(T t) throws IGateException;

	T dump(T t) throws IGateException;

	void unload(PK key, T t) throws IGateException;
}
