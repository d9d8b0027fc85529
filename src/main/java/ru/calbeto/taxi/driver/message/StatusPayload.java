package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

/**
 * Packet type 30. Tags 1-4 fill intValue, longValue, label and description; other tags go to
 * ParsedPacket.
 */
public class StatusPayload extends ParsedPacket {

    public StatusPayload(byte abyte0[])
            throws PacketException {
        super(abyte0);
        // These values match the literal case labels in parseField. The switch does not read them,
        // so keep both in step.
        tagInt = 1;
        tagLong = 2;
        tagText = 3;
        tagDescription = 4;
        type = 30;
    }

    protected void parseField(int i, byte abyte0[])
            throws PacketException {
        switch (i) {
            // 32-битное целое число
            case 1:
                intValue = PacketCodec.readInt(abyte0);
                break;

            default:
                super.parseField(i, abyte0);
                break;

            // 8-битное целое число
            case 2:
                longValue = PacketCodec.readByte(abyte0);
                break;

            // Текст
            case 3:
                label = PacketCodec.readString(abyte0);
                break;

            case 4:
                description = PacketCodec.readString(abyte0);
                break;
        }
    }

    public int longValue, intValue;
    public String description, label;
    final short tagInt, tagLong, tagText, tagDescription;
}
