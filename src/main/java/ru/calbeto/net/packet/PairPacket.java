/*
 * Parses a packet of type 18 with integers under tags 1 and 2. Tag 0 still reaches IntPacket and
 * fills value.
 */
package ru.calbeto.net.packet;

/**
 * Пакет с парой чисел
 */
public class PairPacket extends IntPacket {
	public int first;
	public int second;

	final byte firstTag = 1;
	final byte secondTag = 2;

	protected void parseField(int num, byte data[]) throws PacketException {
		switch (num) {
			case firstTag :
				first = PacketCodec.readInt(data);
				break;
			case secondTag :
				second = PacketCodec.readInt(data);
				break;
			default :
				super.parseField(num, data);
		}
	}

	public PairPacket(byte[] data) throws PacketException {
		super(data);
		type = 18;
	}
}
