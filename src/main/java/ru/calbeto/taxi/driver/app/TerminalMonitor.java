/*
 * Periodic terminal check built on ru.calbeto.event.TerminalMonitor, which receives the interval
 * and the controller; check is the override run on each tick. Each tick runs the theme schedule, a
 * GPS staleness check, a GPS send and a table reload. Each of the last three sits in its own try,
 * so a failure is logged and the rest still run. It then drives a per-state timer on the
 * controller that restarts every five seconds while the controller is active.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.gps.GpsTracker;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.cache.TableStorage;
import ru.calbeto.taxi.driver.util.DateUtil;
import ru.calbeto.taxi.driver.util.Logger;

public class TerminalMonitor extends ru.calbeto.event.TerminalMonitor {
    short lastMinute;
    short lastHour;
    long lastCheckTime;
    /**
     * 0 means the state timer is stopped; otherwise this is the time the current state period
     * began.
     */
    long stateStartTime = 0L;
    /**
     * 0 before any switch, 1 after day, 2 after night. checkSchedule uses it to suppress repeated
     * handler calls.
     */
    int themeState = 0;
    DriverController controller;

    public TerminalMonitor(int interval, DriverController controller) {
        super(interval, controller);
        this.controller = controller;
    }

    @Override
    protected void check() {
        if (AppConfig.isDebug()) {
            Logger.logVerbose("Сработал монитор терминала...");
        }

        checkSchedule();
        try {
            GpsTracker.getInstance().checkStale();
        } catch (Exception ex) {
            Logger.logError("Ошибка при проверке корректности GPS приёмника (из монитора)", ex);
        }
        try {
            this.controller.sendGps();
        } catch (Exception ex) {
            Logger.logError("Ошибка при отправке GPS данных на сервер (из монитора)", ex);
        }
        try {
            TableStorage.getInstance().reloadIfStale();
        } catch (Exception ex) {
            Logger.logError("Ошибка при проверке запрошенных таблиц (из монитора)", ex);
        }

        // While the controller is inactive or suspended the timer is cleared, so the next active
        // tick calls onStateStart afresh instead of a timeout.
        if (this.controller.isInactive() || this.controller.isSuspended()) {
            if (this.stateStartTime != 0L) {
                this.stateStartTime = 0L;
            }
        } else if (this.stateStartTime != 0L) {
            // Math.abs also fires when the clock steps back by more than 5 s. For example, a start
            // at 1000 and now 7000 gives 6000 > 5000, so onStateTimeout runs and a new period
            // starts.
            if (Math.abs(System.currentTimeMillis() - this.stateStartTime) > 5000L) {
                this.controller.onStateTimeout();
                this.stateStartTime = System.currentTimeMillis();
                this.controller.onStateStart();
            }
        } else {
            this.stateStartTime = System.currentTimeMillis();
            this.controller.onStateStart();
        }
    }

    /**
     * Runs only while the automatic theme switch is on (MainActivity's menu item 1004).
     * lastCheckTime starts at 0, so the first call evaluates at once.
     */
    protected final void checkSchedule() {
        if (ServerConfig.getInstance().autoTheme) {
            long millis = ServerConfig.getInstance().getAdjustedTime();
            // evaluated at most once a minute; fires when a configured time of day has just been passed
            if (millis - this.lastCheckTime > 60000L) {
                this.lastCheckTime = millis;
                int[] dateParts = DateUtil.getDateParts(millis);
                // Here dateParts[2] is the hour and dateParts[1] the minute. With nightHour 22 and
                // nightMinute 30, a previous check at 22:29 and now 22:30 match the second test,
                // and a jump from 21:50 to 23:05 matches the first.
                if ((dateParts[2] > ServerConfig.getInstance().nightHour) && (this.lastHour < ServerConfig.getInstance().nightHour) || (dateParts[2] == ServerConfig.getInstance().nightHour) &&
                        (this.lastMinute <= ServerConfig.getInstance().nightMinute) &&
                        (dateParts[1] >= ServerConfig.getInstance().nightMinute)) {
                    // themeState makes each handler fire only on a change. If both times are passed
                    // in one check, the first branch wins.
                    if (this.themeState != 2) {
                        onNightTime();
                    }
                    this.themeState = 2;
                } else if ((dateParts[2] > ServerConfig.getInstance().dayHour) && (this.lastHour < ServerConfig.getInstance().dayHour) ||
                           (dateParts[2] == ServerConfig.getInstance().dayHour) &&
                           (this.lastMinute <= ServerConfig.getInstance().dayMinute) &&
                           (dateParts[1] >= ServerConfig.getInstance().dayMinute)) {
                    if (this.themeState != 1) {
                        onDayTime();
                    }
                    this.themeState = 1;
                }
                // Stored after both tests, so the next evaluation compares against this one.
                // Because both start at 0, the first evaluation after a configured hour fires at
                // once.
                this.lastHour = (short)dateParts[2];
                this.lastMinute = (short)dateParts[1];
            }
        }
    }

    void onNightTime() {
        this.controller.handleNightTime();
    }

    void onDayTime() {
        this.controller.handleDayTime();
    }
}
