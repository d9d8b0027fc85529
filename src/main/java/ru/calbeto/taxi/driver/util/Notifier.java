/*
 * Takes from SignalPlayer a sound number to play and a text to show in a given style.
 */
package ru.calbeto.taxi.driver.util;

/**
 * Where SignalPlayer sends an alert's sound and text.
 */
public interface Notifier {

	void playSound(int sound);

	void showText(int style, String text);
}
