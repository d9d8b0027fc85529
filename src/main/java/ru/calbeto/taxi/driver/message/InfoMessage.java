/*
 * Parses an incoming type-13 packet, giving each field first to a lazily created order object and
 * keeping an integer code for the fields that object does not accept.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;
import ru.calbeto.taxi.driver.app.order.DriverOrder;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class InfoMessage extends ParsedPacket {
	public int code;

	public DriverOrder info;

	public InfoMessage(final byte[] data) throws PacketException {
		super(data);
		this.type = 13;
	}

	@Override
	protected void parseField(final int tag, final byte[] value) throws PacketException {
		if (this.info == null) {
			this.info = new DriverOrder();
		}
		if (this.info.decode(value)) {
			return;
		}
		// Dispatch here uses the type read at offset 0 of the value, not the tag; type 25 holds
		// the code, and any other type goes on to the base parser.
		switch (BinaryReader.readTypeAt(value, 0)) {
		case 25:
			this.code = PacketCodec.readInt(value);
			return;
		default:
			super.parseField(tag, value);
		}
	}
}
