/*
 * Builds a position packet of type 46 whose latitude, longitude and altitude travel as IEEE 754
 * double bits under tags 1 to 3.
 */
package ru.calbeto.net.packet;

import java.util.TimeZone;
import java.util.Vector;

import ru.calbeto.gps.GeoMath;

/*
 * Пакет про местоположение
 */
public class PositionPacket extends Packet {

	static byte latitudeTag = 1;
	static byte longitudeTag = 2;
	static byte altitudeTag = 3;

	double latitudeValue;
	double longitudeValue;
	double altitudeValue;
	
	protected Vector buildParts() {
		Vector parts = super.buildParts();
		parts.addElement(PacketCodec.encodeFieldLong(latitudeTag, Double.doubleToLongBits(latitudeValue)));
		parts.addElement(PacketCodec.encodeFieldLong(longitudeTag, Double.doubleToLongBits(longitudeValue)));
		parts.addElement(PacketCodec.encodeFieldLong(altitudeTag, Double.doubleToLongBits(altitudeValue)));
		
		return parts;
	}
	
	public PositionPacket(double latitude, double longitude, double altitude) {
		type = 46;
		// These values are kept apart from the inherited latitude and longitude, which stay zero,
		// so toBytes adds no fields 254 and 253. Altitude skips GeoMath.normalize.
		latitudeValue = GeoMath.normalize(latitude);
		longitudeValue = GeoMath.normalize(longitude);
		altitudeValue = altitude;
		// Adding the default zone's raw offset, which excludes daylight saving, gives local
		// wall-clock milliseconds; a UTC+3 zone adds 10800000. The positive timestamp makes
		// Packet.buildParts write field 252.
		timestamp = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
	}
}
