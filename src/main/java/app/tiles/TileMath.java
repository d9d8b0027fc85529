package app.tiles;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

public final class TileMath {
	protected static int tileSize = 256;
	private static int zoomBits = 22;

	private static double clamp(double value, double minimum, double maximum) {
		return Math.min( Math.max( value, minimum ), maximum);
	}

	public static int getTileSize() {
		return tileSize;
	}

	public static Point latLonToPixel(double latitude, double longitude, int zoom, Point reuse) {
		final Point out = reuse != null ? reuse : new Point();

		// 85.05112878 is the Web Mercator latitude limit at which the projected map is square.
		final double clampedLatitude = clamp( latitude, -85.05112878, 85.05112878 );
		final double clampedLongitude = clamp( longitude, -180, 180 );

		final double x = (clampedLongitude + 180) / 360;
		final double sinLatitude = Math.sin(clampedLatitude * Math.PI / 180);
		// At the equator sinLatitude is 0 and the log is 0, so y is 0.5, the vertical middle.
		final double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

		final int mapSize = TileMath.getMapSize(zoom);
		// Adding 0.5 rounds to the nearest pixel, and the clamp keeps the result in 0..mapSize-1.
		// At zoom 1 (mapSize 512), longitude 0 gives 256.5, so x = 256.
		out.x = (int) clamp(x * mapSize + 0.5, 0, mapSize - 1);
		out.y = (int) clamp(y * mapSize + 0.5, 0, mapSize - 1);

		return( out );
	}


	public static Point pixelToTile(int x, int y, Point reuse) {
		final Point out = reuse != null ? reuse : new Point();
		out.x = x / TileMath.getTileSize();
		out.y = y / TileMath.getTileSize();
		return out;
	}


	public static GeoPoint tileToLatLon(final int x, final int y, final int zoom, GeoPoint reuse) {
		final GeoPoint out = reuse != null ? reuse : new GeoPoint( 0, 0 );

		final double mapSize = (double)TileMath.getMapSize( zoom );
		// x and y are clamped to the map's pixel range and shifted so the centre is 0. Longitude
		// then spans -0.5 up to 0.5 of a turn.
		final double longitude = (clamp(x, 0, mapSize - 1) / mapSize) - 0.5;
		final double latitude = 0.5 - (clamp(y, 0, mapSize - 1) / mapSize);

		// latitude and longitude are stored in millionths of a degree
		out.setLatitudeE6((int)((90 - 360 * Math.atan(Math.exp(-latitude * 2 * Math.PI)) / Math.PI) * 1e6));
		out.setLongitudeE6((int)(360 * longitude * 1e6));
		return( out);
	}

	/**
	 * Sets the tile size used.
	 * @param tileSize The new tilesize. Must be a power of 2.
	 */
	public static void setTileSize(int tileSize){
		// Keeps tileSize << zoomBits below 2^31. For 256, log2 is 8, so 31 - 8 - 1 = 22, and 256
		// << 22 = 2^30.
		TileMath.zoomBits = (31 - (int)(Math.log(tileSize) / Math.log(2))) - 1;
		TileMath.tileSize = tileSize;
	}

	/**
	 * Returns the amount to shift map size with.
	 * @return amount of bits to shift
	 */
	public static int getZoomBits(){
		return zoomBits;
	}

	/**
	 * Map size as the tile size shifted by the zoom, the zoom being capped at getZoomBits().
	 * @param zoom map zoom
	 * @return width and height of the map measured in pixels
	 */
	public static int getMapSize( final int zoom ){
		// Zooms at or above getZoomBits() give the same size, so the int shift cannot overflow.
		return TileMath.getTileSize() << ( zoom >= TileMath.getZoomBits() ? TileMath.getZoomBits() : zoom );
	}
}
