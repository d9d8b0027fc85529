/*
 * Pairs a Vector of fare items with the TariffInfo they belong to.
 */
package ru.calbeto.taxi.driver.app.fare;

import java.util.Vector;

public class FareResult
{
  public Vector items;
  public TariffInfo tariffInfo;

  public FareResult(Vector items, TariffInfo ti)
  {
    this.items = items;
    this.tariffInfo = ti;
  }
}
