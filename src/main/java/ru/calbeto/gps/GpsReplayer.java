/*
 * Feeds the stored replay points into the tracker one by one, as if GPS had reported them. Each
 * point waits replayDelayMs, becomes a GPS Location with only latitude and longitude, and goes
 * through onLocationChanged.
 */
package ru.calbeto.gps;

import android.location.Location;

import ru.calbeto.taxi.driver.util.Logger;

final class GpsReplayer implements Runnable {

    @Override
    public void run() {
        try {
            for (int x = 0; x < GpsTracker.replayPoints.size(); x++) {
                try {
                    Thread.sleep(GpsTracker.replayDelayMs);
                } catch (InterruptedException e) {
                    Logger.logException(e);
                }
                GeoPoint2 path = (GeoPoint2) GpsTracker.replayPoints.get(x);
                Location loc = new Location("GPS");
                loc.setLatitude(path.getLatitude());
                loc.setLongitude(path.getLongitude());
                // A non-null lastLocation lets each notification round reach listeners, and speed
                // is computed because the Location carries none.
                GpsTracker.getInstance().lastLocation = new Location("GPS");
                GpsTracker.getInstance().onLocationChanged(loc);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
