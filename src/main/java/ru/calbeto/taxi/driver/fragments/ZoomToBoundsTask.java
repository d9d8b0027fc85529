/*
 * Runnable that the map fragment's smooth zoom posts with a one-second delay; it fits the map view
 * to the stored bounding box and logs any exception.
 */
package ru.calbeto.taxi.driver.fragments;

import org.osmdroid.util.BoundingBoxE6;

import ru.calbeto.taxi.driver.util.Logger;

class ZoomToBoundsTask implements Runnable {
	final MapFragment owner;
	final BoundingBoxE6 bounds;

	ZoomToBoundsTask(final MapFragment mapFragment, final BoundingBoxE6 boundingBoxE6) {
		this.owner = mapFragment;
		this.bounds = boundingBoxE6;
	}

	@Override
	public void run() {
		try {
			owner.mapView.zoomToBoundingBox(this.bounds);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
