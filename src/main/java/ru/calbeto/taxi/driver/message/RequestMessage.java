/*
 * Builds an outgoing type-74 packet with three fields after the base parts: the kind byte under
 * tag 0, the text under tag 1 and the mode byte under tag 2.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.Packet;

public class RequestMessage extends Packet {
	private final byte TAG_0 = 0;

	private final byte TAG_1 = 1;

	private final byte TAG_2 = 2;

	byte kind;

	String text;

	byte mode;

	public RequestMessage(final byte kind, final String text, final byte mode) {
		super();
		this.type = 74;
		this.kind = kind;
		this.text = text;
		this.mode = mode;
	}

	@Override
	protected Vector buildParts() {
		final Vector parts = super.buildParts();
		parts.addElement(PacketCodec.encodeFieldByte(TAG_0, this.kind));
		parts.addElement(PacketCodec.encodeFieldString(TAG_1, this.text));
		parts.addElement(PacketCodec.encodeFieldByte(TAG_2, this.mode));
		return parts;
	}
}
