/*
 * Parses a list response of type 60. Every tag 0 field becomes a RecordEntry appended to items in
 * arrival order, tag 1 sets the status and tag 2 the total.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

import ru.calbeto.taxi.driver.ui.RecordEntry;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class ListPacket extends ParsedPacket {
	public int total;
	Vector items;

	protected void parseField(int num, byte[] data) throws PacketException {
		if (items == null)
			items = new Vector();
		switch (num) {
			case 0 :
				items.addElement(parseItem(data));
				break;
			case 1 :
				status = PacketCodec.readByte(data);
				break;
			case 2 :
				total = PacketCodec.readInt(data);
				break;
			default :
				super.parseField(num, data);
				break;
		}
	}

	RecordEntry parseItem(byte[] data) {
		// Byte 4, the first byte after the field's tag and length, holds the flags, and the record
		// itself starts at byte 5.
		byte flags = BinaryReader.readByte(data, 4);
		RecordEntry item = RecordEntry.parse(data, 5);
		item.flags = flags;
		return item;
	}

	/**
	 * Never returns null, even when no item field was parsed.
	 */
	public Vector getItems() {
		if (items == null)
			items = new Vector();
		return items;
	}

	public ListPacket(byte[] data) throws PacketException {
		super(data);
		type = 60;
	}
}
