/*
 * Scheduling state for one task in TaskScheduler. lastRun starts at creation time, and period is
 * read from the task only once.
 */
package ru.calbeto.event;

class TaskEntry {
    final TaskScheduler owner;
    public ScheduledTask task;
    public boolean runNow;
    public long lastRun;
    public int period;
    
    public TaskEntry(TaskScheduler owner, ScheduledTask task,boolean immediate) {
        this.owner = owner;
        this.task = task;
        
        lastRun = System.currentTimeMillis();
        period = task.getPeriod();
        this.runNow = immediate;
    }
}
