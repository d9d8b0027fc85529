package ru.calbeto.event;

/**
 * Receiver for titled messages that close after the given seconds, and for one-line log messages
 * sorted by severity.
 */
public interface MessageListener {

    public void onMessage(String title,String message,int seconds);
    public void onWarning2(String message);
    public void onInfo2(String message);
    public void onDebug(String message);
    public void onError(String message);
    public void onTrace(String message);

}
