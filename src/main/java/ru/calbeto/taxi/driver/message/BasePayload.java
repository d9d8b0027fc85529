/*
 * Forwards construction and field parsing unchanged to NamedPacket, giving the payload classes one
 * parent whose parseField they override and defer to.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.NamedPacket;
import ru.calbeto.net.packet.PacketException;

public class BasePayload extends NamedPacket {

    public BasePayload(byte data[]) throws PacketException {
        super(data);
    }

    protected void parseField(int type, byte data[]) throws PacketException {
        super.parseField(type, data);
    }

}
