/*
 * An immutable value object: every field is final and set once, so a zone's prices cannot change
 * while a schedule is in use. The three rates are read through methods; steps, free parts and
 * thresholds are public fields.
 */
package ru.calbeto.taxi.driver.app.fare;

/**
 * Prices of one tariff zone, built by Tariff.findTariff from the tariff's (or the zone's) fields
 * in wire tag order 4097, 4098, 4118, 4099, 4100, 4119, 4101, 4102, 4103, 4104, 4106, 4107.
 * Time, distance and idle each have a price per step; time and distance also have a free part,
 * idle has none. Steps and free parts are in minutes and km, speeds in km/h, delays in seconds.
 * Which of the two priced groups is time and the order of the four speed/delay values are read
 * from the tag order (time is rounding A, listed before distance B) and are not certain.
 */
public class TariffSchedule
{
  /**
   * Rates are doubles, while steps, free parts and thresholds are whole ints.
   */
  private final double timeRate;
  public final int timeStep;
  public final int timeFree;

  private final double distanceRate;
  public final int distanceStep;
  public final int distanceFree;

  /** Below slowSpeed for slowDelay s the meter goes from distance to time */
  public final int slowSpeed;
  public final int slowDelay;
  /** Above fastSpeed for fastDelay s the meter goes from time to distance */
  public final int fastSpeed;
  public final int fastDelay;

  private final double waitRate;
  public final int idleStep;

  /**
   * Parameters follow the tag order above: timeRate 4097, timeStep 4098, timeFree 4118,
   * distanceRate 4099, distanceStep 4100, distanceFree 4119, slowSpeed 4101, slowDelay 4102,
   * fastSpeed 4103, fastDelay 4104, waitRate 4106, idleStep 4107.
   */
  public TariffSchedule(double timeRate, int timeStep, int timeFree, double distanceRate, int distanceStep, int distanceFree,
                        int slowSpeed, int slowDelay, int fastSpeed, int fastDelay, double waitRate, int idleStep)
  {
    this.timeRate = timeRate;
    this.timeStep = timeStep;
    this.timeFree = timeFree;
    this.distanceRate = distanceRate;
    this.distanceStep = distanceStep;
    this.distanceFree = distanceFree;
    this.slowSpeed = slowSpeed;
    this.slowDelay = slowDelay;
    this.fastSpeed = fastSpeed;
    this.fastDelay = fastDelay;
    this.waitRate = waitRate;
    this.idleStep = idleStep;
  }

  /** Price of timeStep minutes */
  public double timeRate()
  {
    return timeRate;
  }

  /** Price of distanceStep km */
  public double distanceRate()
  {
    return distanceRate;
  }

  /** Price of idleStep minutes of waiting */
  public double waitRate()
  {
    return waitRate;
  }
}
