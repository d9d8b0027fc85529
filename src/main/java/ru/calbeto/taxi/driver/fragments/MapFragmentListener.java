/*
 * Callback through which the map fragment tells its host that the map was hidden.
 */
package ru.calbeto.taxi.driver.fragments;

public interface MapFragmentListener {

	/**
	 * Called when the user hides the map.
	 *
	 * @param mapFragment the map fragment being hidden
	 */
	void onMapHidden(MapFragment mapFragment);
}
