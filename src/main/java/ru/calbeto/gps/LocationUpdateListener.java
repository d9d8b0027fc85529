/*
 * A single-method callback; each call carries one whole fix rather than separate updates.
 */
package ru.calbeto.gps;

/**
 * Receives GpsTracker's fixes: speed is the average speed in km/h, time the fix time in ms, bearing
 * in whole degrees.
 */
public interface LocationUpdateListener {

    void onLocationUpdate(double lat, double lon, double speed, long time, int bearing);
}
