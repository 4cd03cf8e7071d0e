/*
 * Mutable per-table state passed to TableOperator calls: metadata, fetch size, checkpoint values,
 * deferred sequence, latency flags and creation time.
 */
package com.quaredex.igate.session.database;

import com.quaredex.igate.database.sqlgenerator.TableMeta;

public class TableContext {
	public TableMeta tableMeta;
	public int fetchSize;
	public Object[] checkPoint;
	public long deferredSequence = 0;
	public boolean needLatency, wasLatency;
	public long createdTime;
}
