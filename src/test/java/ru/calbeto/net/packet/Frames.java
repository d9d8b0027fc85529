/*
 * Encodes frames from little-endian numbers and UTF-8 strings and decodes a frame back into its
 * fields. Tests use it to feed exact bytes to PacketFactory and SocketConnection and to check what
 * the app sends. The small encoders b, s, i, d, str and pstr give byte arrays that join
 * concatenates. field wraps a value with tag and length, and frame or extendedFrame add the
 * header.
 */
package ru.calbeto.net.packet;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds and reads test frames by hand (little-endian, UTF-8), independent of the app's codec.
 */
public final class Frames {

	public static ByteBuffer le(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	public static byte[] b(int v) {
		return new byte[] { (byte) v };
	}

	public static byte[] s(int v) {
		// Only the low 16 bits of v are kept.
		return le(new byte[2]).putShort((short) v).array();
	}

	public static byte[] i(int v) {
		return le(new byte[4]).putInt(v).array();
	}

	public static byte[] d(double v) {
		return le(new byte[8]).putDouble(v).array();
	}

	public static byte[] str(String v) {
		return v.getBytes(StandardCharsets.UTF_8);
	}

	/** u16 length + UTF-8 bytes */
	public static byte[] pstr(String v) {
		return join(s(str(v).length), str(v));
	}

	public static byte[] field(int tag, byte[]... value) {
		byte[] v = join(value);
		// A field is a u16 tag, a u16 value length, then the value: field(0, b(0)) is 00 00 01 00
		// 00.
		return join(s(tag), s(v.length), v);
	}

	/** '*' frame: marker, u16 total length, u16 type, fields */
	public static byte[] frame(int type, byte[]... fields) {
		byte[] body = join(fields);
		// The length counts the whole frame, a 5-byte header (marker, length, type) plus fields,
		// so frame(70, field(0, b(0))) is 10 bytes.
		return join(b('*'), s(body.length + 5), s(type), body);
	}

	/** '+' frame: marker, u32 total length, u16 type, fields */
	public static byte[] extendedFrame(int type, byte[]... fields) {
		byte[] body = join(fields);
		return join(b('+'), i(body.length + 7), s(type), body);
	}

	/** The fields of a frame, tag to value, after checking marker and length. */
	public static Map<Integer, byte[]> fields(byte[] frame, int type) {
		ByteBuffer in = le(frame);
		// The header is 5 bytes for '*' and 7 for '+' (1 marker + 4 length + 2 type).
		int header = frame[0] == '*' ? 5 : 7;
		if (frame[0] != '*' && frame[0] != '+')
			throw new AssertionError("marker " + frame[0]);
		int length = frame[0] == '*' ? in.getShort(1) & 0xFFFF : in.getInt(1);
		if (length != frame.length || (in.getShort(header - 2) & 0xFFFF) != type)
			throw new AssertionError("length " + length + " of " + frame.length + ", type " + in.getShort(header - 2));
		Map<Integer, byte[]> fields = new LinkedHashMap<>();
		for (int pos = header; pos < frame.length;) {
			int tag = in.getShort(pos) & 0xFFFF, len = in.getShort(pos + 2) & 0xFFFF;
			byte[] value = new byte[len];
			System.arraycopy(frame, pos + 4, value, 0, len);
			// A repeated tag overwrites the earlier value but keeps its first position in the
			// LinkedHashMap.
			fields.put(tag, value);
			pos += 4 + len;
		}
		return fields;
	}
}
