/*
 * Process-wide scheduler: a daemon Timer fires SchedulerTick every 500 ms, and the tick runs the
 * registered ScheduledTasks that are due. register adds one entry per task object, compared by
 * identity, and unregister removes it. A task also drops out on the first tick where its isDone
 * returns true.
 */
package ru.calbeto.event;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class TaskScheduler implements Stoppable {

    static TaskScheduler instance;
    
    Object lock = new Object();      
    Vector entries = new Vector();
    TimerTask tick = new SchedulerTick(this);    
    /**
     * Daemon thread, so it doesn't keep the JVM alive.
     */
    Timer timer = new Timer("Контроллер периодических заданий",true);

    protected TaskScheduler() {
        this.timer.schedule(this.tick, 500L, 500L);
    }

    public synchronized static TaskScheduler getInstance() {
        if (instance==null)
            instance = new TaskScheduler();
        return instance;
    }

    public static void shutdown()
    {
        // getInstance may build a fresh scheduler only to stop it; the next getInstance starts a
        // new timer.
        getInstance().stop();
        instance = null;
    }

    @Override
    public void stop() {
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void register(ScheduledTask task) {
        register(task,false);
    }

    /**
     * Runs the task on the next tick, then by its period; a PeriodicTask of period 0 runs once.
     */
    public final void execute(ScheduledTask task) {
        register(task,true);
    }

    /**
     * If the same task object is already registered, the call does nothing, and an immediate
     * request doesn't set runNow on the existing entry.
     */
    public final void register(ScheduledTask task,boolean immediate) {
        synchronized (lock) {
        for (int i=0;i<this.entries.size();i++) {
            TaskEntry te = (TaskEntry)this.entries.elementAt(i);
            if (te.task==task)
                return;
        }
        this.entries.add(new TaskEntry(this,task, immediate));
        }
    }
        
    public final void unregister(ScheduledTask task) {
        if (task==null)
            return;
        synchronized (lock) {
        for (int i=entries.size()-1;i>=0;i--) {
            TaskEntry te = (TaskEntry)entries.elementAt(i);
            if (te.task==task)
                this.entries.remove(i);
        }
        }
    }
}
