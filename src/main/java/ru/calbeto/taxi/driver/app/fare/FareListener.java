package ru.calbeto.taxi.driver.app.fare;

/**
 * Receiver for taxometer location, trip, reading type and waiting total updates, plus a call when anything shown changed.
 */
public abstract interface FareListener
{
  public abstract void onLocation(String zoneId, double lat, double lon);

  public abstract void onTrip(String orderId, String zoneId, double distance, int time, int idle, long timestamp, int calculateType, int typeBeforeIdle, long startTimeMs);

  public abstract void onStateChanged(int type);

  public abstract void onIdleChanged(int idle);

  public abstract void onFinished();
}
