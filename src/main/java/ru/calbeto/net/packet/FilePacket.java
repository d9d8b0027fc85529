/*
 * Incoming packet of type 78: field 1 gives the file name, field 2 the number of parts, and other
 * codes go to the parent parser.
 */
package ru.calbeto.net.packet;

public class FilePacket extends ParsedPacket {

    public int parts;
    public String fileName;

    public FilePacket(byte[] bytes) throws PacketException {
        super(bytes);
        this.type = 78;
    }

    @Override
    protected void parseField(int fieldType, byte[] bytes) throws PacketException {
        switch(fieldType) {
            case 1: fileName = PacketCodec.readString(bytes); break;
            case 2: parts = PacketCodec.readInt(bytes); break;
            default: super.parseField(fieldType, bytes); break;
        }
    }

    @Override
    public String describe() {
        // Integer.valueOf boxes parts for the %d conversion; fileName prints as "null" if field 1
        // never arrived.
        return String.format("%s file: %s, parts: %d", super.describe(), fileName, Integer.valueOf(parts));
    }
}
