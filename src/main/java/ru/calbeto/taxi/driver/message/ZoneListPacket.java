/*
 * Decodes a packet of type 0x53 in which each tag 0 field is one zone record. Each record is
 * appended to entries as a ZoneEntry in arrival order. Other tags go to the superclass parser.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Vector;

import ru.calbeto.net.packet.ParsedPacket;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class ZoneListPacket extends ParsedPacket {
    /**
     * Stays null until the first tag 0 field, so a packet with no zone records leaves it null.
     */
    public Vector entries;
    private final int reserved = 0;

    public ZoneListPacket(byte[] packet) throws PacketException {
        super(packet);
        type = 0x53;
    }
    
    @Override
    protected void parseField(int tag, byte[] data) throws PacketException {
        int offset;
        switch (tag) {
            case 0:
                // The first four bytes of a record are skipped. The zone id and the first and
                // second values follow as integers at offsets 4, 8 and 12.
                offset = 4;
                int zoneId = BinaryReader.readIntAt(data, offset);
                offset += 4;
                int firstValue = BinaryReader.readIntAt(data, offset);
                offset += 4;
                int secondValue = BinaryReader.readIntAt(data, offset);
                offset += 4;
                
                // the state value is optional and may be missing in shorter records
                int state = 0;
                // A 16-byte record ends before offset 16 and keeps state 0, while a 20-byte record
                // reads its state at offset 16.
                if (offset < data.length) {
                    state = BinaryReader.readIntAt(data, offset);
                }
                
                if (entries == null) {
                    entries = new Vector();
                }
                
                entries.add(new ZoneEntry(this, zoneId, firstValue, secondValue, state));
                break;
            default:
                super.parseField(tag, data);
                break;
        }
    }
}
