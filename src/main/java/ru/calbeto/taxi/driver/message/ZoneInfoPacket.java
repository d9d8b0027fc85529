/*
 * Decodes a packet of type 0x24 field by field. Tag 0 gives an integer count, and tags 1 and 2
 * give latitude and longitude as doubles stored in inherited fields. Any other tag is passed to
 * the superclass parser. getCount returns the decoded count, or 0 if no tag 0 field was seen.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;

public class ZoneInfoPacket extends Packet {
    int count;

    public ZoneInfoPacket(byte[] packet) throws PacketException {
        super(packet);
        type = 0x24;
    }
    
    @Override
    protected void parseField(int tag, byte[] data) throws PacketException {
        switch (tag) {
            case 0:
                count = PacketCodec.readInt(data);
                break;
            case 1:
                latitude = PacketCodec.readDouble(data);
                break;
            case 2:
                longitude = PacketCodec.readDouble(data);
                break;
            default:
                super.parseField(tag, data);
                break;
        }
    }

    public int getCount() {
        return count;
    }
}
