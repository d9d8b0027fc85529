package ru.calbeto.taxi.driver.util;

/**
 * Hands over a ServerConnector when asked.
 */
public interface ResultProvider {
	ServerConnector getResult();
}
