package ru.calbeto.taxi.driver.ui.controls;

/**
 * What an indicator's timer steps ask of their owner (see DigitsView): step 3 runs a command,
 * step 5 plays a signal.
 */
public interface ActionListener {

	/**
	 * Runs command action with value.
	 */
	void sendValue(byte action, int value);

	/**
	 * Plays signal statusCode.
	 */
	void setStatus(int statusCode);
}
