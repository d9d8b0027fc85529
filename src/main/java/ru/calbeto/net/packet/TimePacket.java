/*
 * Incoming packet of type 3 whose field 0 carries the server time as a long read from offset 4.
 */
package ru.calbeto.net.packet;

public class TimePacket extends ParsedPacket {

    public long serverTime;
    final byte baseCode = 0;

    public TimePacket(byte[] bytes) throws PacketException {
        super(bytes);
        this.type = 3;
    }

    @Override
    protected void parseField(int fieldType, byte[] bytes) throws PacketException {
        switch(fieldType) {
        case baseCode:
            serverTime = PacketCodec.readLong(bytes);
            break;
        default:
            super.parseField(fieldType, bytes);
            break;
        }
    }
}
