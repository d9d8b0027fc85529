/*
 * Pure math sits next to shared state. speeds, lastLat and lastLon are static and guarded by the
 * speeds lock, so every caller in the process shares one average and one previous point.
 * computeSpeed only returns a speed; storing it is left to addSpeed or addComputedSpeed. reset
 * clears the average and the previous point together.
 */
package ru.calbeto.gps;

import java.util.Vector;

import ru.calbeto.taxi.driver.util.NumberUtils;

/**
 * Distances in km between points in degrees, checks for empty or invalid coordinates, and the
 * running average of the last speeds (km/h) that GpsTracker feeds.
 */
public final class GeoMath {

    static final double EARTH_RADIUS_KM = 6371.0D;

    /** Steps shorter than this (km) are taken as GPS jitter by the taximeter. */
    public static double minDistance = 0.005D;

    /** How many of the latest speeds the average covers. */
    static final int SPEED_SAMPLES = 5;

    static final Vector speeds = new Vector();
    static Double lastLat;
    static Double lastLon;
    /** Fix accuracy in metres: computed speeds treat moves within it as standing still. */
    static double accuracy = 0.0D;

    /** Great-circle (haversine) distance in km. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine: one degree of latitude along a meridian, from 0,0 to 1,0, gives about 111.19
        // km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2.0D * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1.0D - a));
    }

    /** 0, 0 is "no coordinates". */
    public static boolean isEmpty(double lat, double lon) {
        return NumberUtils.isZero(lat) && NumberUtils.isZero(lon);
    }

    /** Empty, NaN or infinite. */
    public static boolean isInvalid(double lat, double lon) {
        return NumberUtils.isInvalid(lat) || NumberUtils.isInvalid(lon) || isEmpty(lat, lon);
    }

    /** A coordinate fit for sending: NaN or infinite becomes 0. */
    public static double normalize(double value) {
        return NumberUtils.isInvalid(value) ? 0.0D : value;
    }

    public static void setAccuracy(double metres) {
        accuracy = metres;
    }

    /** A speed the provider reported, in km/h. */
    public static void addSpeed(Double speed) {
        synchronized (speeds) {
            speeds.add(speed);
            // Only the newest SPEED_SAMPLES values are kept: adding a sixth drops the oldest.
            while (speeds.size() > SPEED_SAMPLES) {
                speeds.removeElementAt(0);
            }
        }
    }

    public static void addComputedSpeed(Double speed) {
        addSpeed(speed);
    }

    /**
     * Speed in km/h from the previous point given here to this one over dtMs. The first point, or
     * a time of zero or less, gives 0.
     */
    public static double computeSpeed(Double lat, Double lon, long dtMs) {
        double speed = 0.0D;
        synchronized (speeds) {
            // A speed needs a previous point and a positive time; lat and lon are only unboxed on
            // this branch.
            if (lastLat != null && lastLon != null && dtMs > 0L) {
                double km = distance(lastLat.doubleValue(), lastLon.doubleValue(), lat.doubleValue(), lon.doubleValue());
                // Moves within the fix accuracy count as standing still: with an accuracy of 20 m,
                // a 15 m step gives 0.
                if (km * 1000.0D > accuracy) {
                    // dtMs divided by 3600000 is hours: 0.5 km in 60000 ms is 0.5 / 0.01667 = 30
                    // km/h.
                    speed = km / (dtMs / 3600000.0D);
                }
            }
            // The previous point moves on every call, even when the speed came out 0, so the next
            // speed is measured from here.
            lastLat = lat;
            lastLon = lon;
        }
        return speed;
    }

    /** Mean of the latest speeds, 0 when there are none. */
    public static double getAverageSpeed() {
        synchronized (speeds) {
            if (speeds.isEmpty()) {
                return 0.0D;
            }
            double sum = 0.0D;
            // Example: speeds of 10, 20 and 30 average to 20.
            for (int i = 0; i < speeds.size(); i++) {
                sum += ((Double) speeds.elementAt(i)).doubleValue();
            }
            return sum / speeds.size();
        }
    }

    /** Forgets the speeds and the previous point, as after a lost signal. */
    public static void reset() {
        synchronized (speeds) {
            speeds.clear();
            lastLat = null;
            lastLon = null;
        }
    }
}
