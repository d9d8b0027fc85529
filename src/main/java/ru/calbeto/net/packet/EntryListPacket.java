/*
 * Reads a list packet of type 17 from binary fields. Every field 1 block adds one Record to
 * entries, in arrival order. Field 2 fills the session code, the total and an optional message.
 * Any other field code goes to the parent parser.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class EntryListPacket extends ParsedPacket {

    public Vector entries;
    public int total;
    public short sessionCode;
    public String message;

    public EntryListPacket(byte[] bytes) throws PacketException {
        super(bytes);
        // Set after super(bytes); it matches the code PacketFactory maps to this class.
        this.type = 17;
    }

    @Override
    protected void parseField(int fieldType, byte[] bytes) throws PacketException {
        int pos = 0;
        switch(fieldType) {
            // Example with a 3-byte title: num is at 4, the title length is at 6 with its text at
            // 8..10, format is at 11, summary at 12..15, count at 16..19, and the length of field
            // starts at 20.
            case 1:
                short num = (short)BinaryReader.readShort(bytes, pos+4);
                String title = PacketCodec.readStringAt(bytes, pos+6);
                // Each string advances pos by its 2-byte length prefix plus its text, so the reads
                // after it land right behind the text.
                pos += (2 + BinaryReader.readShort(bytes, pos+6));
                byte format = BinaryReader.readByte(bytes, pos+6);
                pos++;
                int summary = BinaryReader.readInt(bytes, pos+6);
                pos += 4;
                int count = BinaryReader.readInt(bytes, pos+6);
                pos += 4;
                String field = PacketCodec.readStringAt(bytes, pos+6);
                pos += (2 + BinaryReader.readShort(bytes, pos+6));
                String dsc = PacketCodec.readStringAt(bytes, pos+6);
                pos += (2 + BinaryReader.readShort(bytes, pos+6));
                // entries stays null until the first field 1 arrives, so a packet with no records
                // leaves it null.
                if(entries == null) {
                    entries = new Vector();
                }
                entries.add(new Record(num, title, format, field, summary,
                        count, dsc));
                break;
            // This case reads at offset +4, while case 1 reads at +6: sessionCode at 4..5, total
            // at 6..9, message length at 10.
            case 2:
                this.sessionCode = (short)BinaryReader.readShort(bytes, pos+4);
                pos += 2;
                total = BinaryReader.readInt(bytes, pos+4);
                pos += 4;
                // The message is read only when the block is longer than 12 bytes. A 12-byte
                // block, which would be an empty message, leaves message null.
                if(pos+6 < bytes.length) {
                    message = PacketCodec.readStringAt(bytes, pos+4);
                }
                break;
            default: super.parseField(fieldType, bytes); break;
        }
    }
}
