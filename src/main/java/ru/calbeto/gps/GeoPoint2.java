/*
 * A plain pair of values with read-only getters. The fields are package-private, so code in
 * ru.calbeto.gps can still change them.
 */
package ru.calbeto.gps;

/**
 * A point in degrees: polygon corners of tariff zones, geofences, test fixes, map targets.
 */
public class GeoPoint2 {
    double latitude;
    double longitude;

    public GeoPoint2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
