package ru.calbeto.taxi.driver.fragments;

import ru.calbeto.event.ScheduledTask;
import ru.calbeto.taxi.driver.ServerConfig;

/**
 * Repeating task that re-runs the fragment's requestUpdate until the fragment's done flag is set.
 */
class RefreshTimerCallback implements ScheduledTask {
    final DriverInfoFragment fragment;

    RefreshTimerCallback(DriverInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        this.fragment.requestUpdate();
    }

    @Override
    public boolean isDone() {
        return this.fragment.done;
    }

    @Override
    public int getPeriod() {
        // Server setting is in seconds and the period is in milliseconds, e.g. 30 gives 30000.
        return ServerConfig.getInstance().refreshSeconds * 1000;
    }
}
