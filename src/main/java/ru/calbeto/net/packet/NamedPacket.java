/*
 * Incoming packet of type 32 with a number (field 0), a count (field 1), a name (field 2) and an
 * enabled flag (field 239).
 */
package ru.calbeto.net.packet;

import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class NamedPacket extends ParsedPacket {

    protected int number;
    protected String name;
    protected int count;
    public boolean enabled;

    public NamedPacket(byte[] bytes) throws PacketException {
        super(bytes);
        this.type = 32;
    }

    @Override
    protected void parseField(int fieldType, byte[] bytes) throws PacketException {
        switch(fieldType) {
            case 0: number = PacketCodec.readInt(bytes); break;
            case 1: count = PacketCodec.readInt(bytes); break;
            case 2: name = PacketCodec.readString(bytes); break;
            // Only a value byte of 1 gives true; any other byte gives false.
            case 239: enabled = PacketCodec.readBoolean(bytes); break;
            default: super.parseField(fieldType, bytes); break;
        }
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        // Decided by FormatUtils.isEmpty on the parsed name, which may still be null if field 2
        // never arrived.
        return !FormatUtils.isEmpty(name);
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns null at this level; no view is built from this packet here.
     */
    public BaseItem getView() {
        return null;
    }
}
