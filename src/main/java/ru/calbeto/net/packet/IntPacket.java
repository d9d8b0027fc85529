/*
 * Carries one integer under tag 0, read when parsing and written when building. The packet type
 * stays 0 unless a subclass sets it.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

/*
 * Пакет с одним целым значением
 */
public class IntPacket extends Packet {
	/*
	 * Целое значение
	 */
	public int value;
	/**
	 * Being a constant, this tag already works as a case label while the Packet constructor is
	 * parsing, before instance initializers run.
	 */
	final byte tag = 0;

	protected void parseField(int num, byte data[]) throws PacketException {
		switch (num) {
			case tag : {
				value = PacketCodec.readInt(data);
				break;
			}
			default :
				super.parseField(num, data);
		}
	}

	protected Vector buildParts() {
		Vector parts = super.buildParts();
		parts.addElement(PacketCodec.encodeFieldInt(tag, value));
		return parts;
	}

	protected IntPacket (byte[] data) throws PacketException {
		super(data);
	}

	IntPacket (int value) {
		this.value = value;
	}
}
