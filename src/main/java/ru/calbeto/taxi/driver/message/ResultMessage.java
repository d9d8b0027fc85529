/*
 * Parses an incoming type-70 packet, keeping the status byte from tag 0 and the string from tag 1,
 * and passes any other tag to the base parser; only the status has a getter.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

public class ResultMessage extends ParsedPacket {
	byte status;

	String message;

	final byte TAG_0 = 0;

	final byte TAG_1 = 1;

	public ResultMessage(final byte[] data) throws PacketException {
		super(data);
		this.type = 70;
	}

	@Override
	protected void parseField(final int tag, final byte[] value) throws PacketException {
		switch (tag) {
		case TAG_0:
			this.status = PacketCodec.readByte(value);
			break;
		case TAG_1:
			this.message = PacketCodec.readString(value);
			break;
		default:
			super.parseField(tag, value);
		}
	}

	/**
	 * Returns 0 if no tag-0 field was parsed.
	 */
	public final byte getStatus() {
		return this.status;
	}
}
