/*
 * Subclasses supply runTask. Users of the ScheduledTask methods read getPeriod for the interval
 * and isDone to learn when the task has finished.
 */
package ru.calbeto.event;

/**
 * A ScheduledTask whose work is runTask. With a period of 0 it runs once and is then done;
 * otherwise it repeats every period ms.
 */
public abstract class PeriodicTask implements ScheduledTask {

    protected int period;
    boolean done;

    public PeriodicTask(int period) {
        this.period = period;
    }

    protected abstract void runTask();

    @Override
    public void execute() {
        // done is set before runTask, so a one-shot task that throws still reports done; a
        // negative period also counts as one-shot.
        if (period <= 0) {
            done = true;
        }
        runTask();
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public int getPeriod() {
        return period;
    }
}
