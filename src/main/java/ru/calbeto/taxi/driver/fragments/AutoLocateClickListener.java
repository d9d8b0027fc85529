/*
 * Click handler that recentres the map fragment on the driver marker each time the view is
 * clicked.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class AutoLocateClickListener implements View.OnClickListener {
	final MapFragment owner;

	AutoLocateClickListener(final MapFragment mapFragment) {
		this.owner = mapFragment;
	}

	@Override
	public void onClick(View view) {
		owner.centerOnDriver();
	}
}
