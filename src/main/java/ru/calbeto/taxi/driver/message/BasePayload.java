package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.NamedPacket;
import ru.calbeto.net.packet.PacketException;

/**
 * Common base for the payloads. All parsing is left to NamedPacket.
 */
public class BasePayload extends NamedPacket {

    public BasePayload(byte abyte0[]) throws PacketException {
        super(abyte0);
    }

    /**
     * Subclasses fall back here for tags they do not handle.
     */
    protected void parseField(int type, byte abyte0[]) throws PacketException {
        super.parseField(type, abyte0);
    }

}
