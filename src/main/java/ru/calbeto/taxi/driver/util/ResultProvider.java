package ru.calbeto.taxi.driver.util;

/**
 * Hands over a SignalPlayer when asked.
 */
public interface ResultProvider {
	SignalPlayer getResult();
}
