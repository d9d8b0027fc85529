/*
 * Decodes a list message directly on Packet rather than BasePayload. Tags 0, 7 and 8 add entries
 * to items, with tag 0 entries placed by priority, and the other tags fill numeric values, ids and
 * a keyed text map. type is set to 28 after the base constructor returns. Tags not listed go to
 * the parent parser.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.ui.DialogItem;
import ru.calbeto.taxi.driver.ui.IndexedRecordEntry;
import ru.calbeto.taxi.driver.ui.RecordEntry;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.UnsignedBytes;

public class OrderListPayload extends Packet {

    public Hashtable options;
    public int minValue;
    public int defaultValue;
    public int rowCount;
    public int maxValue;
    public int pageSize;

    public OrderListPayload(byte data[])
            throws PacketException {
        super(data);
        // Assigned after super(data), so it overwrites any value type held when the base
        // constructor returned.
        type = 28;
    }

    protected void parseField(int type, byte data[]) throws PacketException {
        // items is created before the switch because the entry cases insert into it without a null
        // check.
        if (items == null)
            items = new Vector();
        // The default label in the middle still runs only for unmatched tags; case order does not
        // matter.
        switch (type) {
            // 16-битное число
            case 4:
                // The short cast sign-extends before widening to int, so 65535 is stored as -1,
                // not 65535.
                maxValue = (short) PacketCodec.readShort(data);
                break;

            default:
                super.parseField(type, data);
                break;

            // Элемент списка
            case 0:
                // Tag 0 entries are inserted by priority; tags 7 and 8 are appended in arrival
                // order.
                insertItem(RecordEntry.parse(data), true);
                break;

            // 64-битное число
            case 1:
                inspectionId = PacketCodec.readLong(data);
                break;

            // Целое число
            case 3:
                pageSize = PacketCodec.readInt(data);
                break;

            case 8:
                // Layout: a short at 4, then a string whose length is read at 6. After it come a
                // byte at len+8, an int at len+9 and a string at len+13. With len 5 these are at
                // 13, 14 and 18.
                insertItem(new DialogItem(BinaryReader.readShort(data, 4),
                        PacketCodec.readStringAt(data, 6),
                        BinaryReader.readByteAt(data, BinaryReader.readShort(data, 6) + 8),
                        BinaryReader.readInt(data, BinaryReader.readShort(data, 6) + 8 + 1),
                        PacketCodec.readStringAt(data, BinaryReader.readShort(data, 6) + 8 + 1 + 4)), false);
                break;

            // Строка по однобайтовому ключу
            case 6:
                if (options == null)
                    options = new Hashtable();
                int key = UnsignedBytes.toUnsigned(BinaryReader.readByteAt(data, 4));
                // The key byte at offset 4 counts toward the declared length, so the text is
                // length minus one bytes from 5; a declared length of 0 gives -1 and throws.
                byte xdata[] = new byte[fieldLength(data, BinaryReader.readShort(data, 2) - 1, 5)];
                System.arraycopy(data, 5, xdata, 0, xdata.length);
                String value = BinaryReader.readText(xdata, true);
                // The key is boxed as Integer, and a repeated key replaces the earlier text.
                options.put(key, value);
                break;

            // Байт
            case 2:
                rowCount = PacketCodec.readByte(data);
                break;

            // 32-битное число
            case 5:
                defaultValue = PacketCodec.readInt(data);
                break;

            case 12:
                minValue = PacketCodec.readInt(data);
                break;

            case 10:
                groupId = PacketCodec.readInt(data);
                break;

            case 9:
                // Same sign extension as maxValue: 65535 becomes -1 in the int field.
                flagCode = (short) PacketCodec.readShort(data);
                break;

            // Индексированный элемент списка
            case 7:
                // A short at offset 4 and an int at offset 6, appended in arrival order.
                insertItem(new IndexedRecordEntry(BinaryReader.readShort(data, 4), BinaryReader.readInt(data, 6)), false);
                break;

            case 11:
                pageIndex = PacketCodec.readInt(data);
                break;
        }
    }

    /**
     * Returns length when it fits between offset and the end of data; with 20 bytes and offset 5,
     * length 15 passes and 16 throws.
     */
    private static int fieldLength(byte data[], int length, int offset) throws PacketException {
        if (length < 0 || length > data.length - offset)
            throw new PacketException("Некорректная длина поля: " + length);
        return length;
    }

    /**
     * With flag set, inserts before the first item whose priority is at least the new one, so it
     * goes ahead of equal priorities; priorities 2,5 plus a new 5 gives 2,5new,5. Otherwise, or
     * with no match, it appends. The sorted slot holds only while earlier items are in ascending
     * order.
     */
    void insertItem(RecordEntry recordEntry, boolean flag) {
        if (flag) {
            for (int k = 0; k < items.size(); k++)
                if (((RecordEntry) items.elementAt(k)).priority >= recordEntry.priority) {
                    items.insertElementAt(recordEntry, k);
                    return;
                }

        }
        items.addElement(recordEntry);
    }

    /**
     * Stays null only if no field was parsed, since any field creates it first.
     */
    public Vector items;
    public long inspectionId;
    public int pageIndex, groupId, flagCode;
}
