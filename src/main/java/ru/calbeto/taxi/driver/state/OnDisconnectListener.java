/*
 * Callback that DisconnectState.close calls when the next state is null or of type 2.
 */
package ru.calbeto.taxi.driver.state;

public interface OnDisconnectListener {
	public void onDisconnect();
}
