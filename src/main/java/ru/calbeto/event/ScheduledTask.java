/*
 * Work that TaskScheduler runs each time getPeriod milliseconds pass, until isDone returns true.
 */
package ru.calbeto.event;

public interface ScheduledTask {

    public void execute();
    public boolean isDone();
    public int getPeriod();
}
