/*
 * Holds one timed span between two coordinates, tied to a TaxometerController, and works out its
 * length and average speed with GeoMath.distance. Both are recomputed on every call from the
 * public fields, so changing a field changes the next result.
 */
package ru.calbeto.taxi.driver.app.fare;

import ru.calbeto.gps.GeoMath;

class FareInterval
{
  final TaxometerController controller;
  public long startTime;
  public long endTime;
  public double startLat;
  public double startLon;
  public double endLat;
  public double endLon;

  public FareInterval(TaxometerController controller, long startTime, long endTime, double startLat, double startLon, double endLat, double endLon)
  {
    this.controller = controller;
    this.startTime = startTime;
    this.endTime = endTime;
    this.startLat = startLat;
    this.startLon = startLon;
    this.endLat = endLat;
    this.endLon = endLon;
  }

  /**
   * Distance per millisecond over the interval. Equal start and end times return 0 instead of dividing
   * by zero.
   */
  public double averageSpeed()
  {
    long dt = this.endTime - this.startTime;
    return dt == 0L ? 0.0D : GeoMath.distance(this.endLat, this.endLon, this.startLat, this.startLon) / dt;
  }

  /**
   * Same GeoMath distance that averageSpeed divides by the time span, in whatever unit GeoMath
   * returns.
   */
  public double distance()
  {
    return GeoMath.distance(this.endLat, this.endLon, this.startLat, this.startLon);
  }
}
