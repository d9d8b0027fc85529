package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

/**
 * Packet type 76 with a single text field under tag 0. Other tags go to ParsedPacket.
 */
public class TextPayload extends ParsedPacket {

    public TextPayload(byte abyte0[])
            throws PacketException {
        super(abyte0);
        type = 76;
    }

    protected void parseField(int i, byte abyte0[])
            throws PacketException {
        switch (i) {
            case 0:
                text = PacketCodec.readString(abyte0);
                break;

            default:
                super.parseField(i, abyte0);
                break;
        }
    }

    public String text;
}
