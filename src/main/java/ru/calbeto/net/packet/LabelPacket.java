/*
 * Builds a packet of type 67 with a number written as a short under tag 0 and, only when the text
 * is not empty, that text under tag 1.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

import ru.calbeto.taxi.driver.util.FormatUtils;

/**
 * Packet with a number and an optional text.
 */
public class LabelPacket extends Packet {

	final byte numberTag = 0;
	final byte textTag = 1;

	int number;
	String text;

	protected Vector buildParts() {
		Vector parts = super.buildParts();
		parts.addElement(PacketCodec.encodeFieldShort(numberTag, number));
		if (!FormatUtils.isEmpty(text))
			parts.addElement(PacketCodec.encodeFieldString(textTag, text));
		return parts;
	}

	public LabelPacket(int number, String text) {
		type = 67;
		this.number = number;
		this.text = text;
	}
}
