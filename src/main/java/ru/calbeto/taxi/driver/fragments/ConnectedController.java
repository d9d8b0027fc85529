/*
 * Lets the connected screen send commands, label the state it shows, and read the controller's
 * current state.
 */
package ru.calbeto.taxi.driver.fragments;

import ru.calbeto.taxi.driver.ui.BaseItem;

public interface ConnectedController {
	public void sendCommand(int command);

	public void setStateId(String title);

	public BaseItem getCurrentState();
}
