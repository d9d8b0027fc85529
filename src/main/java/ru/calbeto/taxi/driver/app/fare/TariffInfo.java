package ru.calbeto.taxi.driver.app.fare;

import ru.calbeto.taxi.driver.ui.gauge.Reading;

public class TariffInfo
{
  public String name;
  public Reading category;
  public byte tariffType;
  public TariffSchedule schedule;
  public double baseFare;
  public double perKm;
  public double perMinute;
  public double idleRate;
  public double surcharge;
  public double minimumFare;
  public double cap;

  /**
   * Stores every argument as given, without checks. Note that perMin fills perMinute and idlePrice
   * fills idleRate.
   */
  public TariffInfo(String name, Reading cat, byte type, TariffSchedule sched, double baseFare, double perKm, double perMin, double idlePrice, double surcharge, double minimum, double cap)
  {
    this.name = name;
    this.category = cat;
    this.tariffType = type;
    this.schedule = sched;
    this.baseFare = baseFare;
    this.perKm = perKm;
    this.perMinute = perMin;
    this.idleRate = idlePrice;
    this.surcharge = surcharge;
    this.minimumFare = minimum;
    this.cap = cap;
  }
}
