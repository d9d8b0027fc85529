/*
 * Click handler that zooms the map to fit the order, driver and client markers on each click.
 */
package ru.calbeto.taxi.driver.fragments;

import android.view.View;

class OverviewClickListener implements View.OnClickListener {
	final MapFragment owner;

	OverviewClickListener(final MapFragment mapFragment) {
		this.owner = mapFragment;
	}

	@Override
	public void onClick(View view) {
		owner.fitAllOverlays();
	}
}
