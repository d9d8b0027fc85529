/*
 * Defines the wire format shared by all packets: a start byte (42, or 43 for ExtendedHeader
 * types), a 2- or 4-byte length slot, a 2-byte type, then fields each led by a 2-byte tag.
 * Subclasses extend buildParts with their own fields and parseField with their own tags, passing
 * unknown tags up. toBytes adds the common optional fields, joins the parts and writes the total
 * length back into the header. The byte[] constructor dispatches each field to the overriding
 * parseField, so subclass parsing runs before subclass field initializers and before subclass
 * constructors set type.
 */
package ru.calbeto.net.packet;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.NumberUtils;

/**
 * Базовый класс сетевого пакета.
 */
public abstract class Packet {
	public double latitude;
	public double longitude;

    public boolean compressed;

	public boolean checksummed = true;
	public int userId;
	public long timestamp;
	public String comment;
	public int satellites;
	protected final String protocolName = "Dispatch Packets";
	final short broadcastId = 255;
    public boolean hasTitle;
    public boolean hasNote;
	public String title;
	public String note;
	/**
	 * Тип пакета
	 */
    protected int type = 0;
	/**
	 * Статус пакета
	 */
	protected byte status = 0;

	/**
	 * Возвращает текущий статус пакета
	 */
	public byte getStatus() {
		return status;
	}

	protected Vector buildParts() {
		try {
			Vector parts = new Vector();
			byte[] d;
			{
				d = new byte[1];
				d[0] = this instanceof ExtendedHeader ? (byte) 43 : (byte) 42;
				parts.addElement(d);
			}

			if (this instanceof ExtendedHeader)
				d = new byte[] { 0, 0, 0, 0 };
			else
				d = new byte[] { 0, 0 }; // Задел для длины пакета.

			parts.addElement(d);

			d = new byte[] { 0, 0 }; // Место для типа пакета.
			parts.addElement(d);
			BinaryReader.writeShort((byte[]) parts.elementAt(2), 0, getType());

			if (timestamp > 0)
				parts.addElement(PacketCodec.encodeFieldLong(252, timestamp));
			return parts;
		} catch (Exception e) {
			// Any failure while building the header is logged and yields null instead of an
			// exception.
			ErrorLog.log(protocolName, "Ошибка создания пакета: " + type, e);
		}
		return null;
	}

	public byte[] toBytes() throws PacketException {
		byte[] data;
		Vector parts = buildParts();
		// Coordinates are written as fields 254 and 253 only when both are non-zero.
		if (!NumberUtils.isZero(latitude) && !NumberUtils.isZero(longitude)) {
			parts.addElement(PacketCodec.encodeFieldDouble(254, latitude));
			parts.addElement(PacketCodec.encodeFieldDouble(253, longitude));
		}
		if (satellites > 0)
			parts.addElement(PacketCodec.encodeFieldInt(251, satellites));
		if (!FormatUtils.isEmpty(comment))
			parts.addElement(PacketCodec.encodeFieldString(249, comment));
		if (parts == null)
			throw new PacketException("Отсутствуют данные для формирования пакета");
		else if (((byte[]) parts.firstElement())[0] != 42 && ((byte[]) parts.firstElement())[0] != 43)
			throw new PacketException("Неправильное начало пакета");
		else if (parts.size() < 3)
			throw new PacketException("Недостаточно данных для формирования пакета");
		else {
			// The first pass sums part lengths to size the array once, and the second copies the
			// parts in order. The length then stored at offset 1 covers the whole packet including
			// the header, so a normal packet with no fields measures 5 bytes (start, 2-byte
			// length, 2-byte type) and an extended one 7.
			int i = 0;
			Enumeration e = parts.elements();
			while (e.hasMoreElements()) {
				byte[] item = (byte[]) e.nextElement();
				i += item.length;
			}
			data = new byte[i];
			e = parts.elements();
			i = 0;
			while (e.hasMoreElements()) {
				byte[] part = (byte[]) e.nextElement();
				System.arraycopy(part, 0, data, i, part.length);
				i += part.length;
			}
			// Длина пакета записывается в заголовок после стартового байта.
			if (this instanceof ExtendedHeader)
				BinaryReader.writeUInt(data, 1, data.length);
			else
				BinaryReader.writeShort(data, 1, data.length);
		}
		return data;
	}

	public final int getType() {
		return type;
	}

	/**
	 * Rejects null and anything shorter than the 5-byte normal header.
	 */
	protected void validate(byte[] data) throws PacketException {
		if (data == null)
			throw new PacketException("Пакет отсутствует");
		if (data.length < 5)
			throw new PacketException("Неверная длина пакета");
	}

	/**
	 * Handles the tags common to all packets, 248 for userId and 255 for status. Any other tag is
	 * only logged, so an unknown field is skipped rather than failing the parse.
	 */
	protected void parseField(int num, byte[] data) throws PacketException {
		switch (num) {
			case 248 :
				userId = PacketCodec.readInt(data);
				break;
			case 255 :
				status = PacketCodec.readByte(data);
				break;
			default :
				Logger.logError(String.format("Не поддерживаемый тип подпакета: %04x", BinaryReader.readShort(data, 0)));
		}
	}

	/**
	 * Any start byte other than 42 is read as the 7-byte extended header. Each block includes its
	 * own tag, so the walk advances by the block length and stops on a null block or at the end of
	 * the data.
	 */
	public Packet(byte[] data) throws PacketException {
		validate(data);
		int i;
		// Поля начинаются после заголовка: обычного (42) или расширенного.
		if (data[0] == 42)
			i = 5;
		else
			i = 7;
		byte[] block = PacketCodec.extractBlock(data, i);
		while (block != null && i < data.length) {
			parseField(BinaryReader.readShort(block, 0), block);
			i += block.length;
			block = PacketCodec.extractBlock(data, i);
		}
	}

	/**
	 * An empty title or note is ignored, leaving any earlier value and its flag unchanged.
	 */
	public void setLabels(String title, String note) {
		if (!FormatUtils.isEmpty(title)) {
			hasTitle = true;
			this.title = title;
		}
		if (!FormatUtils.isEmpty(note)) {
			hasNote = true;
			this.note = note;
		}
	}

	public Packet() {
	}

	public String describe() {
		// %tc renders the timestamp as epoch milliseconds, and the type prints as four hex digits.
		return String.format("(%s) type: %04x; time: %tc; lat: %f; lon: %f", getClass().toString(), type, timestamp, latitude,
				longitude);
	}
}
