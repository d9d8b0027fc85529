/*
 * Scheduled task with a 60000 ms period that asks the owner presenter's callbacks to request areas
 * and then sets the owner's ready flag, which isDone returns.
 */
package ru.calbeto.taxi.driver.fragments;

import ru.calbeto.event.ScheduledTask;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.util.Logger;

class DistrictRefreshHandler implements ScheduledTask {

    /**
     * Must be assigned before any method runs, because every method dereferences it.
     */
    ZoneGridPresenter owner;

    public void markDirty() {
        owner.ready = true;
    }

    @Override
    public void execute() {

        if (AppConfig.isLogEnabled()) {
            Logger.logInfo("Запрашиваем обновление списка районов");
        }

        owner.callbacks.requestAreas();

        owner.ready = true;
    }

    @Override
    public boolean isDone() {
        return owner.ready;
    }

    // Period in milliseconds
    @Override
    public int getPeriod() {
        return 60000;
    }
}
