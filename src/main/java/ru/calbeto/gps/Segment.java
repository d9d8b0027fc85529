/*
 * Mutable pair of GeoPoint2 ends, start and end, stored without checks.
 */
package ru.calbeto.gps;

public class Segment {

    public GeoPoint2 start;
    public GeoPoint2 end;

    public Segment(GeoPoint2 start, GeoPoint2 end) {
        this.start = start;
        this.end = end;
    }
}
