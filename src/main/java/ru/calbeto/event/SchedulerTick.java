/*
 * Timer callback that runs the scheduler's due tasks. Under the shared lock it drops finished
 * entries and picks the due ones, marking each as run. It then calls them after releasing the
 * lock, logging each failure on its own so that the other tasks still run.
 */
package ru.calbeto.event;

import java.util.TimerTask;
import java.util.Vector;

import ru.calbeto.taxi.driver.util.Logger;

class SchedulerTick extends TimerTask {

    final TaskScheduler scheduler;
    SchedulerTick(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }
            @Override
            public void run() {
                try {
                long t = System.currentTimeMillis();
                Vector tasksToExecute = new Vector();

                // collect due tasks under the lock, drop finished ones
                synchronized (scheduler.lock) {
                    // Walks backwards so that remove(i) doesn't shift entries not yet visited.
                    for (int i=scheduler.entries.size()-1;i>=0;i--){
                        TaskEntry te = (TaskEntry)scheduler.entries.elementAt(i);
                        if (te.task.isDone()) {
                            scheduler.entries.remove(i);
                        } else if ((te.runNow)||(t-te.lastRun>te.period)) {
                            // A task is due when runNow is set or strictly more than period ms
                            // have passed since lastRun. For example, with period 1000 and lastRun
                            // 10000, a tick at 11000 waits and one at 11500 runs.
                            te.runNow = false;
                            te.lastRun = t;
                            tasksToExecute.add(te.task);
                        }
                    }
                }

                // Tasks run without the lock, so other threads can register or unregister while
                // they execute.
                for (int i=0;i<tasksToExecute.size();i++) {
                    try {
                        ((ScheduledTask)tasksToExecute.elementAt(i)).execute();
                    } catch (Exception e) {
                        Logger.logError("Ошибка при выполнении задания",e);
                    }
                }

                }
                catch (Exception ex) {
                    Logger.logError("Ошибка при выполнении периодических заданий",ex);
                }
            }
        }
