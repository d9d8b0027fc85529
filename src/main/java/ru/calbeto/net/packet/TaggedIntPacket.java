/*
 * An IntPacket whose built packets carry type 48.
 */
package ru.calbeto.net.packet;

public class TaggedIntPacket extends IntPacket {
	public TaggedIntPacket(int i) {
		super(i);
		type = 48;
	}
}
