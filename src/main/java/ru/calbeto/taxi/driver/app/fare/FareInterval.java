package ru.calbeto.taxi.driver.app.fare;

import ru.calbeto.gps.GeoMath;

class FareInterval
{
  final TaxometerController controller;
  public long startTime;
  public long endTime;
  public double startOffset;
  public double endOffset;
  public double startRate;
  public double endRate;

  public FareInterval(TaxometerController controller, long t1, long t2, double s1, double s2, double r1, double r2)
  {
    this.controller = controller;
    this.startTime = t1;
    this.endTime = t2;
    this.startOffset = s1;
    this.endOffset = s2;
    this.startRate = r1;
    this.endRate = r2;
  }

  /**
   * Amount per time unit over the interval. Equal start and end times return 0 instead of dividing
   * by zero.
   */
  public double averageRate()
  {
    long dt = this.endTime - this.startTime;
    return dt == 0L ? 0.0D : GeoMath.distance(this.startRate, this.endRate, this.startOffset, this.endOffset) / dt;
  }

  public double totalAmount()
  {
    return GeoMath.distance(this.startRate, this.endRate, this.startOffset, this.endOffset);
  }
}
