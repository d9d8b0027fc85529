package ru.calbeto.taxi.driver.app.fare;

/**
 * Receiver for taxometer location, trip, state and mode updates, plus a final finish call.
 */
public abstract interface FareListener
{
  public abstract void onLocation(String source, double latitude, double longitude);

  public abstract void onTrip(String name, String description, double cost, int distance, int duration, long startTime, int idleTime, int waitTime, long endTime);

  public abstract void onStateChanged(int state);

  public abstract void onModeChanged(int mode);

  public abstract void onFinished();
}
