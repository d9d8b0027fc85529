package ru.calbeto.event;

/**
 * Receiver for titled messages at a given level, and for one-line log messages sorted by severity.
 */
public interface MessageListener {

    public void onMessage(String Title,String message,int level);
    public void onWarning2(String message);
    public void onInfo2(String message);
    public void onDebug(String message);
    public void onError(String message);
    public void onTrace(String message);

}
