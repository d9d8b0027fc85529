/*
 * Decodes a one-field text message: tag 0 becomes text and every other tag goes to ParsedPacket.
 * type is set to 76 after the base constructor.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

public class TextPayload extends ParsedPacket {

    public TextPayload(byte data[])
            throws PacketException {
        super(data);
        type = 76;
    }

    protected void parseField(int tag, byte data[])
            throws PacketException {
        switch (tag) {
            case 0:
                text = PacketCodec.readString(data);
                break;

            default:
                super.parseField(tag, data);
                break;
        }
    }

    /**
     * Null until a tag 0 field arrives.
     */
    public String text;
}
