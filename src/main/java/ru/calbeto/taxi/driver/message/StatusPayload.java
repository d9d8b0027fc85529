/*
 * Decodes a status message with four tags: an int, a single byte, a label and a description. Other
 * tags go to ParsedPacket, and type is set to 30.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

public class StatusPayload extends ParsedPacket {

    public StatusPayload(byte data[])
            throws PacketException {
        super(data);
        // The finals hold 1 to 4, the same literals the switch in parseField matches.
        tagInt = 1;
        tagLong = 2;
        tagText = 3;
        tagDescription = 4;
        type = 30;
    }

    protected void parseField(int tag, byte data[])
            throws PacketException {
        // The default label in the middle still runs only for unmatched tags.
        switch (tag) {
            // 32-битное целое число
            case 1:
                intValue = PacketCodec.readInt(data);
                break;

            default:
                super.parseField(tag, data);
                break;

            // 8-битное целое число
            case 2:
                longValue = PacketCodec.readByte(data);
                break;

            // Текст
            case 3:
                label = PacketCodec.readString(data);
                break;

            case 4:
                description = PacketCodec.readString(data);
                break;
        }
    }

    public int longValue, intValue;
    public String description, label;
    final short tagInt, tagLong, tagText, tagDescription;
}
