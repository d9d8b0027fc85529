/*
 * Timer item holding only a one-byte type code read from packets.
 */
package ru.calbeto.taxi.driver.ui;

public class TypedItem {
	public byte type;

	public TypedItem(byte type) { this.type=type; }
}
