/*
 * A stateless wrapper: decode hands the text to android.util.Base64 with DEFAULT flags, which use
 * the standard alphabet with plus and slash.
 */
package ru.calbeto.codec.string;

import android.util.Base64;

/**
 * Decodes the Base64 text between the markers of a provisioning SMS ("mx#...#xm"); the caller
 * reads the bytes as UTF-8. Malformed input throws IllegalArgumentException.
 */
public final class Decoder {

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
