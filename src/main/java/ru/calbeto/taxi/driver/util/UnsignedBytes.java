/*
 * Reads the low 8 bits of a byte or int as a value from 0 to 255, e.g. (byte) -1 gives 255.
 */
package ru.calbeto.taxi.driver.util;

public class UnsignedBytes {

	public static int toUnsigned(byte data) {
		return data & 0xFF;
	}
	
	public static int toUnsigned(int data) {
		return data & 0xFF;
	}
}
