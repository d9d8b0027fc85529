/*
 * Parses an incoming type-73 packet: tag 0 gives a string value and tag 1 gives a kind byte, both
 * read through getters, and any other tag goes to the base parser.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

public class StatusMessage extends ParsedPacket {
	byte kind;

	String value;

	private final byte TAG_0 = 0;

	private final byte TAG_1 = 1;

	public StatusMessage(final byte[] data) throws PacketException {
		super(data);
		this.type = 73;
	}

	@Override
	protected void parseField(final int tag, final byte[] value) throws PacketException {
		switch (tag) {
		case TAG_0:
			this.value = PacketCodec.readString(value);
			break;
		case TAG_1:
			this.kind = PacketCodec.readByte(value);
			break;
		default:
			super.parseField(tag, value);
		}
	}

	/**
	 * Returns 0 if no tag-1 field was parsed.
	 */
	public final byte getKind() {
		return this.kind;
	}

	/**
	 * Returns null if no tag-0 field was parsed.
	 */
	public final String getValue() {
		return this.value;
	}
}
