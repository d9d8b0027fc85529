/*
 * Holds the body of one SMS found by MessageFinder, fixed at construction.
 */
package ru.calbeto.taxi.driver.util;

/**
 * A text message MessageFinder found in the SMS inbox.
 */
public class FoundMessage {

	public final String text;

	public FoundMessage(String text) {
		this.text = text;
	}
}
