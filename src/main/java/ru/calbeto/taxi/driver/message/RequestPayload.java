/*
 * Builds an outgoing message of type 81 whose parts are the parent's, followed by one int field
 * with tag 0 holding the constructor's code.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Vector;

import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketCodec;

public class RequestPayload extends Packet {

    public RequestPayload(int code) {
        type = 81;
        requestCode = code;
    }

    protected Vector buildParts() {
        Vector vector = super.buildParts();
        vector.addElement(PacketCodec.encodeFieldInt(0, requestCode));
        return vector;
    }

    int requestCode;
}
