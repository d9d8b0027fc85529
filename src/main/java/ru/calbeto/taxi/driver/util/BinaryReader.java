/*
 * Static helpers that read and write numbers and text directly in a byte array at a given offset,
 * with no checks beyond Java's array bounds. The At, Length, FieldId and TypeAt variants forward
 * to the base readers and decode the same way. For text, utf8 false uses the platform default
 * charset instead of UTF-8.
 */
package ru.calbeto.taxi.driver.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the wire values in place: every width little-endian, text UTF-8 with no
 * terminator. u16 readers return the value unsigned; callers cast to short when they want a sign.
 */
public final class BinaryReader {

	private BinaryReader() {
	}

	/**
	 * The default charset depends on the device, so with utf8 false the same bytes may decode
	 * differently.
	 */
	private static Charset charset(boolean utf8) {
		return utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();
	}

	/**
	 * Returned signed; mask with 0xFF to get 0 to 255.
	 */
	public static byte readByte(byte[] data, int pos) {
		return data[pos];
	}

	public static byte readByteAt(byte[] data, int pos) {
		return data[pos];
	}

	/**
	 * The start byte of a frame: 42 or 43.
	 */
	public static byte readType(byte[] data, int pos) {
		return data[pos];
	}

	/**
	 * An unsigned 16-bit value.
	 */
	public static int readShort(byte[] data, int pos) {
		// Example: bytes 0x34 0x12 give 0x1234 = 4660, and 0xFF 0xFF give 65535, not -1, because
		// each byte is masked before shifting.
		return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
	}

	public static int readShortAt(byte[] data, int pos) {
		return readShort(data, pos);
	}

	public static int readShortLength(byte[] data, int pos) {
		return readShort(data, pos);
	}

	public static int readFieldId(byte[] data, int pos) {
		return readShort(data, pos);
	}

	/**
	 * Unlike readType, this reads two bytes as an unsigned 16-bit value.
	 */
	public static int readTypeAt(byte[] data, int pos) {
		return readShort(data, pos);
	}

	/**
	 * A signed 32-bit value.
	 */
	public static int readInt(byte[] data, int pos) {
		// Example: FF FF FF FF gives -1, because the top byte's shift lands in the sign bit.
		return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
	}

	public static int readIntAt(byte[] data, int pos) {
		return readInt(data, pos);
	}

	public static int readIntLength(byte[] data, int pos) {
		return readInt(data, pos);
	}

	/**
	 * wireOrder true reads the wire's little-endian order, false the reverse.
	 */
	public static long readLong(byte[] data, int pos, boolean wireOrder) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			// With wireOrder true the loop starts at pos+7, so data[pos] ends up as the lowest
			// byte. Bytes 01 00 00 00 00 00 00 00 give 1; with false they give 1 shifted left 56.
			int b = data[pos + (wireOrder ? 7 - i : i)] & 0xFF;
			value = value << 8 | b;
		}
		return value;
	}

	public static long readLongAt(byte[] data, int pos, boolean wireOrder) {
		return readLong(data, pos, wireOrder);
	}

	public static double readDouble(byte[] data, int pos) {
		// Always uses little-endian order, like the other readers.
		return Double.longBitsToDouble(readLong(data, pos, true));
	}

	public static double readDoubleAt(byte[] data, int pos) {
		return readDouble(data, pos);
	}

	public static String readString(byte[] data, boolean utf8) {
		return new String(data, charset(utf8));
	}

	public static String readText(byte[] data, boolean utf8) {
		return readString(data, utf8);
	}

	public static String bytesToString(byte[] data, boolean utf8) {
		return readString(data, utf8);
	}

	public static String readStringAt(byte[] data, int pos, int len, boolean utf8) {
		// len counts bytes, not characters; a multi-byte UTF-8 character cut off at the end
		// decodes to a replacement character.
		return new String(data, pos, len, charset(utf8));
	}

	public static String readTextAt(byte[] data, int pos, int len, boolean utf8) {
		return readStringAt(data, pos, len, utf8);
	}

	public static String readTextRange(byte[] data, int pos, int len, boolean utf8) {
		return readStringAt(data, pos, len, utf8);
	}

	/**
	 * null gives an empty array.
	 */
	public static byte[] stringToBytes(String text, boolean utf8) {
		return text == null ? new byte[0] : text.getBytes(charset(utf8));
	}

	public static byte[] toBytes(String text, boolean utf8) {
		return stringToBytes(text, utf8);
	}

	public static byte[] textToBytes(String text) {
		return stringToBytes(text, true);
	}

	public static void writeByte(byte[] data, int pos, byte value) {
		data[pos] = value;
	}

	public static void writeShort(byte[] data, int pos, int value) {
		data[pos] = (byte) value;
		// Only the low 16 bits are kept, e.g. 70000 is stored as 4464 (70000 - 65536).
		data[pos + 1] = (byte) (value >> 8);
	}

	public static void writeInt(byte[] data, int pos, long value) {
		// Writes the low 32 bits little-endian and drops the rest, e.g. 4294967295 becomes FF FF
		// FF FF.
		for (int i = 0; i < 4; i++)
			data[pos + i] = (byte) (value >> 8 * i);
	}

	public static void writeUInt(byte[] data, int pos, long value) {
		// Produces exactly the same bytes as writeInt.
		writeInt(data, pos, value);
	}

	public static void writeLong(byte[] data, int pos, long value) {
		// Same byte order that readLong expects with wireOrder true.
		for (int i = 0; i < 8; i++)
			data[pos + i] = (byte) (value >> 8 * i);
	}
}
