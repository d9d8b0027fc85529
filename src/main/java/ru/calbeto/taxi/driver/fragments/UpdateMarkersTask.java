/*
 * UI-thread step that moves the driver marker to a new point. On the first point, or when a marker
 * appears for the first time, it zooms at once to fit all markers.
 */
package ru.calbeto.taxi.driver.fragments;

import org.osmdroid.util.GeoPoint;

import ru.calbeto.gps.CoordinateUtils;
import ru.calbeto.taxi.driver.util.Logger;

class UpdateMarkersTask implements Runnable {
	final MapFragment owner;
	final double lat;
	final double lng;

	UpdateMarkersTask(final MapFragment mapFragment, final double lat, final double lng) {
		this.owner = mapFragment;
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public void run() {
		try {
			if (CoordinateUtils.isEmpty(lat, lng)) {
				// Empty coordinates hide the driver marker but keep the last static point.
				owner.driverOverlay.setLocation((GeoPoint) null);
			} else {
				MapFragment.currentPoint = new GeoPoint(lat, lng);
				owner.driverOverlay.setLocation(new GeoPoint(MapFragment.currentPoint));

				// Example: if the first report arrives when only the order point is set, driver
				// and order are fitted. If a client marker appears later, its flag is still false,
				// so all three are fitted once more.
				if (!owner.initialFitDone || (!owner.driverPointSet && owner.driverOverlay.getMyLocation() != null) || (!owner.orderPointSet && owner. orderOverlay.getMyLocation() != null) || (!owner.clientPointSet && owner.clientOverlay.getMyLocation() != null)) {
					// При первичном получении точек показываем все.
					owner.initialFitDone = true;
					final GeoPoint[] points = new GeoPoint[]{owner.driverOverlay.getMyLocation(), owner.orderOverlay.getMyLocation(), owner.clientOverlay.getMyLocation()};
					owner.driverPointSet = owner.driverPointSet || points[0] != null;
					owner.orderPointSet = owner.orderPointSet || points[1] != null;
					owner.clientPointSet = owner.clientPointSet || points[2] != null;
					owner.zoomToPoints(points, false);
				}
			}

			// The map is redrawn in every case, including after the marker is hidden.
			owner.mapView.invalidate();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
