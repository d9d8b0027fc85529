/*
 * Signals packet building and parsing failures, carrying either a message or a numeric code and
 * subcode, with retryable false by default.
 */
package ru.calbeto.net.packet;

public class PacketException extends Exception {

	int code = 0;
	int subcode = 0;
	boolean retryable = false;

	public PacketException(String message) {
		super(message);
	}

	public PacketException() {
	}

	public PacketException(int code, int subcode) {
		this.code = code;
		this.subcode = subcode;
	}
}
