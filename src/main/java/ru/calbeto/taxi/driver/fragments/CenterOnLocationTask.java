/*
 * Turns a received position report into a driver marker update: it skips invalid reports, parses
 * the string coordinates and passes non-empty ones to the fragment.
 */
package ru.calbeto.taxi.driver.fragments;

import ru.calbeto.gps.GeoMath;
import ru.calbeto.gps.tracking.PositionData;

class CenterOnLocationTask implements Runnable {

	final MapFragment owner;
	final PositionData update;

	CenterOnLocationTask(final MapFragment mapFragment, final PositionData positionData) {
		this.owner = mapFragment;
		this.update = positionData;
	}

	@Override
	public void run() {
		if (!update.invalid) {
			// A coordinate string that is not a number makes parseDouble throw out of run.
			double lat = Double.parseDouble(update.latitude);
			double lon = Double.parseDouble(update.longitude);

			if (!GeoMath.isEmpty(lat, lon)) {
				// postLocationUpdate posts the point to the fragment's handler, where
				// UpdateMarkersTask moves the driver marker.
				owner.postLocationUpdate(lat, lon);
			}
		}
	}
}
