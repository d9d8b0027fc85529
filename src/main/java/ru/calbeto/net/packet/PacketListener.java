/*
 * Callback that receives a packet together with a flag named sent.
 */
package ru.calbeto.net.packet;

public interface PacketListener {
	public void deliver(Packet p, boolean sent);
}
