/*
 * A listener that touches views must switch to the main thread itself.
 */
package ru.calbeto.gps.tracking;

/**
 * Told of each position RouteTracker fetches; called on RouteTracker's thread.
 */
public interface MapEventListener {

    void onPositionReceived(PositionData positionData);
}
