/*
 * A contract only: isInactive and isSuspended let the monitor query the state, and the void
 * methods are the actions it triggers.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.event.MonitorCallback;

/**
 * What TerminalMonitor drives on each check: sending the GPS position, the state timer and the
 * two times of day from the settings.
 */
public interface DriverController extends MonitorCallback {

	void sendGps();

	boolean isInactive();

	boolean isSuspended();

	void onStateTimeout();

	void onStateStart();

	void handleNightTime();

	void handleDayTime();
}
