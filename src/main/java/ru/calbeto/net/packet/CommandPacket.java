/*
 * Builds a command packet of type 58 holding a one-byte command under tag 0 and, only when
 * positive, an integer operation code under tag 1.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

/*
* Пакет с командой и кодом операции
*/
public class CommandPacket extends Packet {

	final byte commandKey = 0;
	final byte operationKey = 1;

	byte command;
	int operation;

	protected Vector buildParts() {
		Vector parts = super.buildParts();
		parts.addElement(PacketCodec.encodeFieldByte(commandKey, command));
		if (operation > 0)
			parts.addElement(PacketCodec.encodeFieldInt(operationKey, operation));

		return parts;
	}

	public CommandPacket(int command, int operation) {
		// Only the low 8 bits of the int survive, so 300 becomes 44 and 200 becomes -56.
		this(Integer.valueOf(command).byteValue(), operation);
	}

	public CommandPacket(byte command, int operation) {
		type = 58;
		this.command = command;
		this.operation = operation;
	}

	public String describe() {
		return String.format("%s; команда: %d; код операции: %d", super.describe(), command, operation);
	}
}
