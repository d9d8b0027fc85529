/*
 * Packet that carries only a type code and no parsed content.
 */
package ru.calbeto.net.packet;

public class UnknownPacket extends Packet {

    public UnknownPacket(int type) {
        this.type = type;
    }
}
