/*
 * Builds an outgoing type-50 packet from records queued in a vector. Each record adds a status
 * byte and a comment, and may add an encoded time, coordinates stored on the packet, or a block of
 * tariff details with one raw 20-byte entry per rate. The queued parts are copied into the packet
 * only when buildParts runs, after the base parts, so records must be added before the packet is
 * encoded.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.Packet;
import ru.calbeto.taxi.driver.app.order.TariffResult;
import ru.calbeto.taxi.driver.app.order.ValueEntry;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class OrderMessage extends Packet {
	Vector packets;

	public OrderMessage() {
		super();
		this.type = 50;
		this.packets = new Vector();
	}

	public final void addRecord(final String comment, final byte status, final long time) {
		this.packets.addElement(PacketCodec.encodeFieldByte(0, status));
		this.packets.addElement(PacketCodec.encodeFieldString(2, comment));
		// A time of -1 means no time, so the tag-1 field is left out; addRecordWithDetails passes
		// -1 to get exactly this.
		if (time != -1L) {
			this.packets.addElement(PacketCodec.encodeFieldLong(1, PacketCodec.packDateTime(time)));
		}
	}

	public final void addRecordWithCoords(final String comment, final byte status, final long time, final double latitude, final double longitude) {
		this.addRecord(comment, status, time);
		// Coordinates go to inherited fields, not to the queued parts, so a later call replaces
		// the values from an earlier one.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public final void addRecordWithDetails(final String comment, final byte status, final TariffResult tariff) {
		this.addRecord(comment, status, -1L);
		this.writeDetails(this.packets, tariff);
	}

	/**
	 * A null tariff adds nothing. Fields 17 to 19 are written only while waiting, and field 13
	 * only when isManual is also true.
	 */
	void writeDetails(final Vector packets, final TariffResult credit) {
		if (credit == null) {
			return;
		}
		packets.addElement(PacketCodec.encodeFieldDouble(4, credit.getDistance()));
		packets.addElement(PacketCodec.encodeFieldLong(5, (long) credit.getTime()));
		packets.addElement(PacketCodec.encodeFieldInt(6, credit.getZone()));
		packets.addElement(PacketCodec.encodeFieldInt(7, credit.getCount()));
		packets.addElement(PacketCodec.encodeFieldByte(8, credit.isWaiting() ? ((byte) 1) : ((byte) 0)));
		packets.addElement(PacketCodec.encodeFieldDouble(9, credit.getWaitCost()));
		packets.addElement(PacketCodec.encodeFieldDouble(16, credit.getDiscount()));
		packets.addElement(PacketCodec.encodeFieldByte(10, (byte) (credit.isFixedPrice() ? 1 : 0)));
		packets.addElement(PacketCodec.encodeFieldDouble(11, credit.getCostFromServer()));
		packets.addElement(PacketCodec.encodeFieldDouble(12, credit.getManualCost()));
		packets.addElement(PacketCodec.encodeFieldInt(20, credit.getWaitMinutes()));
		packets.addElement(PacketCodec.encodeFieldInt(21, credit.getFreeMinutes()));
		if (credit.isWaiting()) {
			packets.addElement(PacketCodec.encodeFieldDouble(17, credit.getBaseCost()));
			packets.addElement(PacketCodec.encodeFieldDouble(18, credit.getExtraCost()));
			packets.addElement(PacketCodec.encodeFieldDouble(19, credit.getTotalCost()));
			if (credit.isManual()) {
				packets.addElement(PacketCodec.encodeFieldString(13, credit.getComment()));
			}
		}
		if (credit.getRates() != null) {
			final Enumeration rates = credit.getRates().elements();
			while (rates.hasMoreElements()) {
				final ValueEntry rate = (ValueEntry) rates.nextElement();
				// Each rate is built by hand as 20 bytes: short 3 at offset 0, short 16 at 2, the
				// id as an int at 4, the value truncated to an int at 8, and the amount's bits as
				// a long at 12; for example, a value of 2.9 is stored as 2.
				final byte[] data = new byte[20];
				BinaryReader.writeShort(data, 0, 3);
				BinaryReader.writeShort(data, 2, 16);
				BinaryReader.writeInt(data, 4, (long) rate.getId());
				BinaryReader.writeInt(data, 8, (long) Double.valueOf(rate.getValue()).intValue());
				BinaryReader.writeLong(data, 12, Double.doubleToLongBits(rate.getAmount()));
				packets.addElement(data);
			}
		}
	}

	@Override
	protected Vector buildParts() {
		final Vector parts = super.buildParts();
		final Enumeration packets = this.packets.elements();
		while (packets.hasMoreElements()) {
			parts.addElement(packets.nextElement());
		}
		return parts;
	}
}
