/*
 * Exposes Packet's parsing constructor as a public base for packets read from bytes.
 */
package ru.calbeto.net.packet;

/**
 * Base class for packets parsed from bytes.
 */
public class ParsedPacket extends Packet {

	public ParsedPacket(byte[] data) throws PacketException {
		super(data);
	}
}
