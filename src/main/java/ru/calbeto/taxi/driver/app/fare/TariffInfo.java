/*
 * Plain holder that bundles a tariff's name, category, type and schedule with its distance, fare,
 * time and idle figures and a fare rounding step. Nothing is derived or checked here; every field
 * is public and taken straight from the constructor.
 */
package ru.calbeto.taxi.driver.app.fare;

import ru.calbeto.taxi.driver.ui.gauge.Reading;

public class TariffInfo
{
  public String name;
  public Reading category;
  public byte tariffType;
  public TariffSchedule schedule;
  public double totalDistance;
  public double fareWithExtra;
  public double fareWithTime;
  public double distanceKm;
  public double timeMinutes;
  public double idleMinutes;
  public double fareRoundStep;

  /**
   * Stores every argument as given, without checks.
   */
  public TariffInfo(String name, Reading cat, byte type, TariffSchedule sched, double totalDistance, double fareWithExtra, double fareWithTime, double distanceKm, double timeMinutes, double idleMinutes, double fareRoundStep)
  {
    this.name = name;
    this.category = cat;
    this.tariffType = type;
    this.schedule = sched;
    this.totalDistance = totalDistance;
    this.fareWithExtra = fareWithExtra;
    this.fareWithTime = fareWithTime;
    this.distanceKm = distanceKm;
    this.timeMinutes = timeMinutes;
    this.idleMinutes = idleMinutes;
    this.fareRoundStep = fareRoundStep;
  }
}
