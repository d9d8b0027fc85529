/*
 * Typed timer item that also carries an int value read with it.
 */
package ru.calbeto.taxi.driver.ui;

public class NumberedItem extends TypedItem {
	public int value;

	public NumberedItem(byte type, int value) { super(type); this.value=value; }
}
