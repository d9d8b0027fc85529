/*
 * Computes area and point-in-polygon for zones stored as raw Vectors of GeoPoint2, with longitude
 * and latitude taken as flat x and y. Both methods close the ring by pairing the last corner with
 * the first. An element that is not a GeoPoint2 throws ClassCastException.
 */
package ru.calbeto.taxi.driver.util;

import java.util.Vector;

import ru.calbeto.gps.GeoPoint2;

/**
 * Plane geometry on zone polygons, a Vector of GeoPoint2 corners with longitude as x and latitude
 * as y. Zones are small enough for degrees to serve as plane units.
 */
public final class ZoneUtils {

	/**
	 * Area by the shoelace formula, in square degrees; only used to compare zones. Fewer than
	 * three corners give 0.
	 */
	public static double getArea(Vector polygon) {
		double sum = 0.0D;
		int n = polygon == null ? 0 : polygon.size();
		if (n < 3) {
			return 0.0D;
		}
		for (int i = 0; i < n; i++) {
			GeoPoint2 a = (GeoPoint2) polygon.elementAt(i);
			GeoPoint2 b = (GeoPoint2) polygon.elementAt((i + 1) % n);
			// For the unit square (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1 and 0, summing to
			// 2, so the area is 1; abs makes corner order irrelevant.
			sum += a.getLongitude() * b.getLatitude() - b.getLongitude() * a.getLatitude();
		}
		return Math.abs(sum) / 2.0D;
	}

	/**
	 * Ray casting: true when the point is inside the polygon. Fewer than three corners contain
	 * nothing.
	 */
	public static boolean contains(Vector polygon, GeoPoint2 point) {
		int n = polygon == null ? 0 : polygon.size();
		if (n < 3 || point == null) {
			return false;
		}
		double x = point.getLongitude();
		double y = point.getLatitude();
		boolean inside = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			GeoPoint2 a = (GeoPoint2) polygon.elementAt(i);
			GeoPoint2 b = (GeoPoint2) polygon.elementAt(j);
			// The first test holds only when the edge's ends lie on opposite sides of y, so their
			// latitudes differ and the division is never by zero.
			if ((a.getLatitude() > y) != (b.getLatitude() > y)
					&& x < (b.getLongitude() - a.getLongitude()) * (y - a.getLatitude())
							/ (b.getLatitude() - a.getLatitude()) + a.getLongitude()) {
				inside = !inside;
			}
		}
		return inside;
	}
}
