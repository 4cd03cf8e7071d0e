/*
 * Work the scheduler runs, given the context of one firing.
 */
package com.quaredex.igate.scheduler;

@FunctionalInterface
public interface Task {
	public boolean execute(ScheduleContext context) throws TaskException;
}
