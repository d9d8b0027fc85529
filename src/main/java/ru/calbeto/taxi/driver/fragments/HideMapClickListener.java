/*
 * Click handler that asks the map fragment to close the map on each click.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class HideMapClickListener implements View.OnClickListener {
	final MapFragment owner;

	HideMapClickListener(final MapFragment mapFragment) {
		this.owner = mapFragment;
	}

	@Override
	public void onClick(View view) {
		owner.closeMap();
	}
}
