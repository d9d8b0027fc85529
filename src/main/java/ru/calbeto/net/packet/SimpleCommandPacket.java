/*
 * A CommandPacket built only from a byte command, sharing type 58.
 */
package ru.calbeto.net.packet;

public class SimpleCommandPacket extends CommandPacket {

	public SimpleCommandPacket(byte command, int operation) {
		super(command, operation);
	}

}
