/*
 * An integer key and its text, both fixed once in the constructor.
 */
package ru.calbeto.taxi.driver.util;

/**
 * A key and its text, as PairListPacket sends them.
 */
public class Pair {

	public final int key;
	public final String value;

	public Pair(int key, String value) {
		this.key = key;
		this.value = value;
	}
}
