/*
 * Builds an outgoing type-63 packet that carries one string field under tag 0, added after the
 * parts the base packet supplies.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.Packet;

public class NameMessage extends Packet {
	String text;

	public NameMessage(final String newText) {
		super();
		this.type = 63;
		this.text = newText;
	}

	@Override
	protected Vector buildParts() {
		final Vector parts = super.buildParts();
		parts.addElement(PacketCodec.encodeFieldString(0, this.text));
		return parts;
	}
}
