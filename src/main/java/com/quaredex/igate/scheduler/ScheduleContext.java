/*
 * Describes one scheduled run that is handed to Task.execute, and records the thread that built
 * it.
 */
package com.quaredex.igate.scheduler;

import java.time.LocalDateTime;

public class ScheduleContext {

	public final String scheduleType;

	public final String scheduleName;

	public final LocalDateTime scheduledFireTime;

	public final Object parameter;
	
	/**
	 * Not final, and volatile so that updates from other threads are seen. It starts as the
	 * constructing thread.
	 */
	volatile Thread thread;
	
	public ScheduleContext(String scheduleType, String scheduleName, LocalDateTime scheduledFireTime, Object parameter) {
		this.scheduleType = scheduleType;
		this.scheduleName = scheduleName;
		this.scheduledFireTime = scheduledFireTime;
		this.parameter = parameter;
		this.thread = Thread.currentThread();
	}
}
