/*
 * A plain holder whose public, mutable coordinates are set by the constructor; nothing here checks
 * them for 0, 0.
 */
package ru.calbeto.taxi.driver.app;

/**
 * Payload of UI message 42: the client's position, as the server reports it for the order on the
 * map.
 */
public class PositionEvent {

	public double latitude;
	public double longitude;

	public PositionEvent(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
