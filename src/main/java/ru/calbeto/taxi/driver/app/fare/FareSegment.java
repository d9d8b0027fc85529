/*
 * One priced stretch of a trip: a label with driven distance, drive time and idle time under a
 * TariffSchedule. calculateFare prices the three parts separately through
 * FareCalculator.calculateSegmentFare and adds them up. formatDescription builds the
 * distance+time,idle text, and hasMovement reports whether anything beyond small thresholds was
 * recorded.
 */
package ru.calbeto.taxi.driver.app.fare;

import android.content.Context;

import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.NumberUtils;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class FareSegment
{
  // Distance is kept in meters, times in milliseconds
  public String label;
  public double distanceMeters;
  public double driveMillis;
  public double idleMillis;
  public TariffSchedule schedule;

  public FareSegment(String label, double distance, double time, double pause, TariffSchedule sched)
  {
    this.label = label;
    this.distanceMeters = distance;
    this.driveMillis = time;
    this.idleMillis = pause;
    this.schedule = sched;
  }

  public double calculateFare(Tariff tariff)
  {
    double total = 0.0D;
    TariffSchedule s = this.schedule;

    // Drive minutes minus the schedule's free minutes; zero or less is billed 0. Time and idle
    // round with rateA settings, distance with rateB.
    total += FareCalculator.calculateSegmentFare(tariff,
      this.driveMillis / 60000.0D - s.timeFree, s.timeRate(), s.timeStep, s.timeFree, tariff.rateA.doubleValue(), tariff.rateAType);

    // Idle time has no free allowance, so all idle minutes are billed per idleStep.
    total += FareCalculator.calculateSegmentFare(tariff,
      this.idleMillis / 60000.0D, s.waitRate(), s.idleStep, 0, tariff.rateA.doubleValue(), tariff.rateAType);

    // Kilometres after the free distance, e.g. 5200 m with 2 free km bills 3.2 km before unit
    // rounding.
    total += FareCalculator.calculateSegmentFare(tariff,
      this.distanceMeters / 1000.0D - s.distanceFree, s.distanceRate(), s.distanceStep, s.distanceFree, tariff.rateB.doubleValue(), tariff.rateBType);

    return total;
  }

  public String formatDescription(Context ctx, double minuteStep, int minuteDigits, double kmStep, int kmDigits)
  {
    StringBuilder sb = new StringBuilder();
    boolean hasPart = false;

    // Distance shows only from one whole kilometre up, because it is truncated to int before the
    // zero test: 800 m is left out.
    if (!NumberUtils.isZero(Double.valueOf(this.distanceMeters / 1000.0D).intValue())) {
      sb.append(FormatUtils.formatNumber(NumberUtils.round(this.distanceMeters / 1000.0D, kmStep, kmDigits), 1) + ctx.getString(R.string.km_short));
      hasPart = true;
    }

    if (!NumberUtils.isZero(this.driveMillis / 60000.0D)) {
      if (hasPart) sb.append("+");
      sb.append(FormatUtils.formatNumber(NumberUtils.round(this.driveMillis / 60000.0D, minuteStep, minuteDigits), 1) + ctx.getString(R.string.minute_short));
      hasPart = true;
    }

    if (!NumberUtils.isZero(this.idleMillis / 60000.0D)) {
      // The comma and short idle word are added only when distance or time was written first.
      if (hasPart) sb.append(",").append(ctx.getString(R.string.idle_short));
      sb.append(FormatUtils.formatNumber(NumberUtils.round(this.idleMillis / 60000.0D, minuteStep, minuteDigits), 1) + ctx.getString(R.string.minute_short));
    }

    return sb.toString();
  }

  public boolean hasMovement()
  {
    // Any positive distance counts, but drive and idle time count only above 5000 ms.
    return this.idleMillis > 5000.0D || this.driveMillis > 5000.0D || this.distanceMeters > 0.0D;
  }
}
