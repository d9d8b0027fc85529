/*
 * A reading of type 2 that holds optional coordinates and reports its source value converted to
 * milliseconds.
 */
package ru.calbeto.taxi.driver.ui.gauge;

import ru.calbeto.gps.GpsTracker;

public class LocationReading extends Reading {


    public Double latitude;
    public Double longitude;


    public LocationReading(double s, int c) {
        super((byte) 2, s, c);
        latitude = null;
        longitude = null;

    }

    /**
     * Logs the old and new pair, writing "null" for missing values, before storing them; either
     * value may be null.
     */
    public void setCoords(Double lat, Double lon) {
        GpsTracker.log("Изменяем координаты coords: "
                + ((latitude == null) ? "null" : latitude.doubleValue()) + ", "
                + ((longitude == null) ? "null" : longitude.doubleValue()) + " -> "
                + ((lat == null) ? "null" : lat.doubleValue()) + ", " + ((lon == null) ? "null" : lon.doubleValue()));
        latitude = lat;
        longitude = lon;

    }


    /**
     * Example: a source of 2.5 gives 2500. source must be non-null to unbox.
     */
    @Override
    public long getElapsed() {
        return (long) (source * 1000.0);
    }

}
