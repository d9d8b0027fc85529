/*
 * Parses bytes exactly as StatePacket does, then relabels the result as type 20.
 */
package ru.calbeto.net.packet;

public class ExtendedStatePacket extends StatePacket {
	public ExtendedStatePacket(byte[] data) throws PacketException {
		super(data);
		type = 20;
	}
}
