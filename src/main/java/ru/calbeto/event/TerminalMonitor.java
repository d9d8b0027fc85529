/*
 * Polling loop meant to run on its own thread: it calls check, then sleeps interval ms, until stop
 * sets the flag. Errors from check are logged and polling goes on.
 */
package ru.calbeto.event;

import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.Logger;

public abstract class TerminalMonitor implements Runnable {

    protected int interval;
    /**
     * volatile, so the loop sees the flag that stop sets on another thread.
     */
    volatile boolean stopped = false;
    protected MonitorCallback callback;

    public TerminalMonitor(int interval, MonitorCallback callback) {
        super();
        this.interval = interval;
        this.callback = callback;
    }


    /**
     * Only sets the flag; the loop ends after its current check and sleep.
     */
    public void stop() {
        stopped = true;
        Logger.logInfo("Монитор терминала остановлен");
    }

    protected abstract void check();

    @Override
    public void run() {
        while (!stopped) {
            try {
                check();
                Thread.sleep(interval);
            } catch (InterruptedException ie) {
                // An interrupt before stop is logged and polling resumes at once, skipping the
                // rest of that sleep.
                if (!stopped) {
                    ErrorLog.log("Ошибка в мониторинге терминала: " + ie.getLocalizedMessage(), ie);
                    continue;
                }
                // interrupted after stop: leave without the final log line
                return;
            } catch (Exception e) {
                ErrorLog.log("Ошибка в мониторинге терминала: " + e.getLocalizedMessage(), e);
            }
        }
        Logger.logInfo("TerminalMonitor terminated");
    }
}
