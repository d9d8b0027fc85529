/*
 * Incoming packet of type 79 with one fragment: its index, the total count and the raw value bytes
 * of field 3.
 */
package ru.calbeto.net.packet;

public class FragmentPacket extends ParsedPacket {

    public int number;
    public int total;
    public byte[] data;

    public FragmentPacket(byte[] bytes) throws PacketException {
        super(bytes);
        this.type = 79;
    }

    @Override
    protected void parseField(int fieldType, byte[] bytes) throws PacketException {
        switch(fieldType) {
            case 1: number = PacketCodec.readInt(bytes); break;
            case 2: total = PacketCodec.readInt(bytes); break;
            // extractBytes copies only the value, using the length from the field header at offset
            // 2.
            case 3: data = PacketCodec.extractBytes(bytes); break;
            default: super.parseField(fieldType, bytes); break;
        }
    }

    @Override
    public String describe() {
        // number is shown one-based. For example, number 0 with total 3 prints "No: 1 from 3".
        return String.format("%s No: %d from %d", super.describe(), Integer.valueOf(number+1), Integer.valueOf(total));
    }
}
