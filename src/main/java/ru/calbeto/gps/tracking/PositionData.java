/*
 * A mutable holder filled by RouteTracker.parse; both coordinates stay as text and may be null.
 */
package ru.calbeto.gps.tracking;

/**
 * One position from RouteTracker's source, coordinates as the source wrote them. invalid is set
 * when the source has no usable position.
 */
public class PositionData {

    public boolean invalid;
    public String latitude;
    public String longitude;
}
