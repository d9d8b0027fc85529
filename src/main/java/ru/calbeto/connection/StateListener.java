/*
 * Receives one boolean flag saying whether the state is now online.
 */
package ru.calbeto.connection;

public interface StateListener {
    public void onStateChanged(boolean online);
}
