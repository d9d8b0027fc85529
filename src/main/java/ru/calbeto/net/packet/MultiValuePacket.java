/*
 * Incoming packet of type 66. Field 0 holds text, field 1 a single code byte, and each field 2
 * adds one byte.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

public class MultiValuePacket extends ParsedPacket {

    /**
     * These are compile-time constants, which lets them serve as case labels in parseField.
     */
    final byte codeZero = 0;
    final byte codeOne = 1;
    final byte codeTwo = 2;

    public Vector values;
    String text;
    public byte code;

    public MultiValuePacket(byte[] bytes) throws PacketException {
        super(bytes);
        this.type = 66;
    }

    @Override
    protected void parseField(int fieldType, byte[] bytes) throws PacketException {
        switch(fieldType) {
            case codeZero:
                text = PacketCodec.readString(bytes); break;
            case codeOne:
                code = PacketCodec.readByte(bytes); break;
            // Repeated field 2 blocks are appended in arrival order; values stays null if none
            // arrive.
            case codeTwo:
                if (values == null) {
                    values = new Vector();
                }
                values.addElement(new Byte(PacketCodec.readByte(bytes)));
                break;
            default: super.parseField(fieldType, bytes); break;
        }
    }

    /**
     * Returns an empty string instead of null when field 0 was absent.
     */
    public String getText() {
        return (text != null) ? text : "";
    }
}
