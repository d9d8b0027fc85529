/*
 * Scheduled task that, with a period of 30000, asks the OrderJournal singleton whether sending is
 * overdue and starts its check thread if so. Exceptions are logged rather than thrown, so a failed
 * run does not escape execute. isDone stays false until markDone is called.
 */
package ru.calbeto.taxi.driver.app.order;

import android.content.Context;

import ru.calbeto.event.ScheduledTask;
import ru.calbeto.taxi.driver.util.ErrorLog;

class JournalChecker implements ScheduledTask {
    boolean done;
    Context context;

    final TaxometerManager owner;

    JournalChecker(TaxometerManager taxometer) {
        owner = taxometer;
        context = taxometer.context;
    }

    public void markDone() {
        done = true;
    }

    @Override
    public void execute() {
        try {
            if (OrderJournal.getInstance().isSendOverdue())
                OrderJournal.getInstance().startCheckThread();
        } catch (Exception e) {
            ErrorLog.log("Ошибка при проверке журнала выполнения заказа", e);
        }
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public int getPeriod() {
        return 30000;
    }
}
