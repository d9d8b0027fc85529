/*
 * Turns a measured amount (minutes or kilometres, as FareSegment passes them) into a price by
 * counting whole tariff units, and builds the short price text for a tariff. Both methods are
 * static and share no state.
 */
package ru.calbeto.taxi.driver.app.fare;

import android.content.Context;

import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.NumberUtils;

public final class FareCalculator
{

  /**
   * Returns 0 unless distance is positive, so a caller that subtracts a free allowance and goes
   * negative is billed nothing. The unit count is rounded by NumberUtils.round with roundStep and
   * roundMode, then multiplied by unitPrice.
   */
  public static double calculateSegmentFare(Tariff tariff, double distance, double unitPrice, int unitSize, int baseCharge, double roundStep, byte roundMode)
  {
    double fare = 0.0D;
    if (distance > 0.0D) {
      // Leftover after whole units: distance 7.3 with unitSize 2 leaves 1.3, so simple mode bills
      // 8 (4 units), none bills 6 (3 units), and complex keeps 3.65 units.
      double remainder = distance - Double.valueOf(distance / unitSize).intValue() * unitSize;

      double fraction;
      // Partial units are rounded up or dropped depending on the tariff mode
      if (tariff.mode == Tariff.TYPE_SIMPLE) {
        if (remainder > 0.0D) distance = distance - remainder + unitSize;
      }
      else if (tariff.mode == Tariff.TYPE_NONE) {
        if (remainder > 0.0D) distance -= remainder;
      }

      if (tariff.mode == Tariff.TYPE_COMPLEX) {
        fraction = distance / unitSize;
      } else {
        fraction = Double.valueOf(distance / unitSize).intValue();
      }

      fare = NumberUtils.round(fraction, roundStep, roundMode) * unitPrice;
    }
    return fare;
  }

  public static String formatTariffLabel(Context ctx, String currency, String unit, double price, int thresh, int freeUnits)
  {
    // A zero price gives an empty label, and the free-units prefix is skipped with it.
    if (price == 0.0D) return "";

    StringBuilder sb = new StringBuilder();
    if (freeUnits != 0) {
      sb.append("первые").append(" ")
        .append(freeUnits).append(unit).append(" ")
        .append("-").append(" ")
        .append("бесплатно, далее ");
    }

    sb.append(FormatUtils.formatNumberCompact(price, 2)).append(currency);

    // A threshold of 1 gives price per unit; any other value is written before the unit, as in
    // price per 5 units.
    if (thresh == 1)
      sb.append("/").append(unit);
    else {
      sb.append("/").append(thresh).append(unit);
    }

    return sb.toString();
  }
}
