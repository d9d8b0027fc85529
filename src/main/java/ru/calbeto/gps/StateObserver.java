/*
 * A single callback; the state arrives as a plain int code.
 */
package ru.calbeto.gps;

/**
 * Told of GpsTracker state changes: 0 off, 1 listening without a fix, 2 fix.
 */
public interface StateObserver {

    void onStateChanged(int state);
}
