/*
 * Decodes a route from a block of tagged sub-blocks: after the first four bytes,
 * PacketCodec.extractBlock returns each sub-block, and its leading short selects the field.
 * Coordinates pair into GeoPoint2 points in arrival order, with either coordinate first. The
 * result's tag is what Tariff.attachRoute matches against zone names.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

import ru.calbeto.gps.GeoPoint2;
import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class Route {
    int number;
    public String label;
    public Vector points;
    public String tag;
    public long timestamp;

    public static Route parse(byte[] zones) {
        int number = 0;
        String label = "";
        boolean hasLon = false;
        String tag = "";
        long time = 0L;

        Vector geoPoints = new Vector();
        byte[] zone = PacketCodec.extractBlock(zones, 4);
        int offset = 4;
        boolean hasLat = false;
        double lat = 0.0D;
        double lon = 0.0D;

        // Stops when extractBlock returns null or the offset reaches the end. Absent fields keep
        // their 0 or empty-string defaults.
        while (zone != null && offset < zones.length) {
            switch (BinaryReader.readShort(zone, 0)) {
                case 0:
                    number = PacketCodec.readInt(zone);
                    break;
                case 1:
                    label = PacketCodec.readString(zone);
                    break;
                case 2:
                    // The value is read and discarded, then control falls into default.
                    PacketCodec.readInt(zone);
                default:
                    break;
                case 3:
                    hasLat = true;
                    lat = PacketCodec.readDouble(zone);
                    // a point is complete once both coordinates have arrived
                    if (hasLon && hasLat) {
                        geoPoints.add(new GeoPoint2(lat, lon));
                        hasLon = false;
                        hasLat = false;
                    }
                    break;
                case 4:
                    hasLon = true;
                    lon = PacketCodec.readDouble(zone);
                    if (hasLon && hasLat) {
                        geoPoints.add(new GeoPoint2(lat, lon));
                        hasLon = false;
                        hasLat = false;
                    }
                    break;
                case 5:
                    tag = PacketCodec.readString(zone);
                    break;
                case 6:
                    time = PacketCodec.readLong(zone);
            }

            // The break makes this body run once per block: it advances offset by the consumed
            // block's length and fetches the next, for example offsets 4, 14 and 30 for blocks of
            // 10 and 16 bytes.
            do {
                offset += zone.length;
                zone = PacketCodec.extractBlock(zones, offset);
                break;
            } while (zone == null);
        }

        // A final coordinate without its partner is dropped, and a second latitude before any
        // longitude replaces the first.
        Route route = new Route();
        route.number = number;
        route.label = label;
        route.points = geoPoints;
        route.tag = tag;
        route.timestamp = time;
        return route;
    }

    public Route() {
    }
}
