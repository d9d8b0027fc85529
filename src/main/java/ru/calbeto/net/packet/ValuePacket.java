/*
 * Outgoing packet of type 34 that adds one int field, code 0, after the parts its parent builds.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

public class ValuePacket extends Packet {

    final byte baseCode = 0;
    int value;

    public ValuePacket(int value) {
        this.type = 34;
        this.value = value;
    }

    @Override
    protected Vector buildParts() {
        Vector vec = super.buildParts();
        vec.addElement(PacketCodec.encodeFieldInt(baseCode, value));
        return vec;
    }
}
