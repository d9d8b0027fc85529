/*
 * Builds a packet of type 37 whose only field, tag 0, carries the integer id.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

/*
 * Пакет с id
 */
public class IdPacket extends Packet {

	int id;

	protected Vector buildParts() {
		Vector parts = super.buildParts();
		parts.addElement(PacketCodec.encodeFieldInt(0, id));
		return parts;
	}

	public IdPacket(int id) {
		type = 37;
		this.id = id;
	}
}
