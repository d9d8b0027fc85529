/*
 * Decodes a booking message one field at a time. Each tag's bytes set a scalar, extend a list or
 * map, or become a RecordEntry in fields, and unknown tags go to the parent. Tag 4 entries are
 * slotted by priority, and the other entry tags are appended. getView turns everything gathered
 * into one OrderItem, converting each RecordEntry with toEntry, and caches it, so fields parsed
 * after the first getView call never appear in the view.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.CheckableItem;
import ru.calbeto.taxi.driver.ui.DialogItem;
import ru.calbeto.taxi.driver.ui.IndexedRecordEntry;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.ui.RecordEntry;
import ru.calbeto.taxi.driver.ui.TimerRecord;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.UnsignedBytes;

public class BookingPayload extends BasePayload {

    public BookingPayload(byte data[]) throws PacketException {
        super(data);
    }

    /**
     * Within a field, the value starts at byte 4, and the variable-length cases read their length
     * as a short at byte 2. fields is created before the switch because the entry cases insert
     * into it without their own null check.
     */
    protected void parseField(int type, byte data[]) throws PacketException {
        if (fields == null)
            fields = new Vector();
        switch (type) {
            case 9:
                // The declared length is checked against the bytes after the 4-byte header: with
                // 10 bytes of data, a length of 7 throws instead of overrunning the copy.
                byte xdata[] = new byte[fieldLength(data, BinaryReader.readShort(data, 2), 4)];
                System.arraycopy(data, 4, xdata, 0, xdata.length);
                description = BinaryReader.readText(xdata, true);
                break;

            case 10:
                if (extras == null)
                    extras = new Vector();
                // Any failure in TimerRecord.parse, not only a PacketException, is rethrown as a
                // PacketException carrying its message, so callers handle one exception type.
                try {
                    extras.addElement(TimerRecord.parse(data));
                } catch (Exception e) {
                    throw new PacketException("Не удалось сформировать информацию об индикаторе: " + e.getLocalizedMessage());
                }
                break;

            case 11:
                rateCode = PacketCodec.readByte(data);
                break;

            case 12:
                bookingId = PacketCodec.readShort(data);
                break;

            // 16-битное число
            case 13:
                fareCode = PacketCodec.readShort(data);
                break;

            // 16-битное число
            case 17:
                // The cast keeps the low 16 bits and sign-extends them, so a value read as 65535
                // is stored as -1.
                zoneCode = (short) PacketCodec.readShort(data);
                break;

            // Байт
            case 21:
                paymentType = PacketCodec.readByte(data);
                break;

            // 16-битное число
            case 22:
                statusCode = (short) PacketCodec.readShort(data);
                break;

            // Целое число
            case 23:
                priceCents = PacketCodec.readInt(data);
                break;

            case 15:
                // Same layout as the dialog item in OrderListPayload: string length at 6, then a
                // byte at len+8, an int at len+9 and a string at len+13.
                insertField(new DialogItem(BinaryReader.readShort(data, 4),
                        PacketCodec.readStringAt(data, 6),
                        BinaryReader.readByteAt(data, BinaryReader.readShort(data, 6) + 8),
                        BinaryReader.readInt(data, BinaryReader.readShort(data, 6) + 8 + 1),
                        PacketCodec.readStringAt(data, BinaryReader.readShort(data, 6) + 8 + 1 + 4)), false);
                break;

            case 6:
                if (passengerIds == null)
                    passengerIds = new Vector();
                // Adds one element per byte from offset 4 to the end of data, appending across
                // repeated tag 6 fields; the length at offset 2 is not consulted.
                for (int i = 4; i < data.length; i++)
                    passengerIds.addElement(UnsignedBytes.toUnsigned(data[i]));

                break;

            case 7:
                if (tagIds == null)
                    tagIds = new Vector();
                for (int i = 4; i < data.length; i++)
                    tagIds.addElement(UnsignedBytes.toUnsigned(data[i]));

                break;

            // Строка по однобайтовому ключу
            case 8:
                if (tagNames == null)
                    tagNames = new Hashtable();
                // The key byte at offset 4 counts toward the declared length, so the text is
                // length minus one bytes starting at 5; a declared length of 0 gives -1, which
                // fieldLength rejects.
                int key = UnsignedBytes.toUnsigned(BinaryReader.readByteAt(data, 4));
                byte xdata2[] = new byte[fieldLength(data, BinaryReader.readShort(data, 2) - 1, 5)];
                System.arraycopy(data, 5, xdata2, 0, xdata2.length);
                String value = BinaryReader.readText(xdata2, true);
                // The key is boxed as an Integer, so lookups must use Integer keys, and a repeated
                // key replaces the earlier text.
                tagNames.put(key, value);
                break;

            case 14:
                insertField(new IndexedRecordEntry(BinaryReader.readShort(data, 4), BinaryReader.readInt(data, 6)), false);
                break;

            case 3:
                pickupAddress = PacketCodec.readString(data);
                break;

            case 5:
                dropoffAddress = PacketCodec.readString(data);
                break;

            case 4:
                // Only tag 4 entries are placed by priority; tags 14, 15 and 25 are appended in
                // arrival order.
                insertField(RecordEntry.parse(data), true);
                break;

            case 24:
                isCancelable = PacketCodec.readBoolean(data);
                break;

            // Булевское значение
            case 19:
                isPrepaid = PacketCodec.readBoolean(data);
                break;

            case 20:
                isShared = PacketCodec.readBoolean(data);
                break;

            case 25:
                String itemKey = PacketCodec.readStringAt(data, 4);
                // The flag byte sits 10 bytes past the string length read at offset 4, and the
                // caption starts one byte after it: length 3 puts the flag at 13 and the caption
                // at 14. Only a byte of exactly 1 counts as checked.
                boolean checked = BinaryReader.readByteAt(data, BinaryReader.readShort(data, 4) + 10) == 1;
                String caption = PacketCodec.readStringAt(data, BinaryReader.readShort(data, 4) + 10 + 1);
                insertField(new CheckableItem(itemKey, caption, checked), false);
                break;

            // Целое число
            case 18:
                waitMinutes = PacketCodec.readInt(data);
                break;

            case 26:
                isLocked = PacketCodec.readBoolean(data);
                break;

            default:
                super.parseField(type, data);
                break;
        }
    }

    /**
     * Returns length unchanged when it fits between offset and the end of data, otherwise throws;
     * with 12 bytes and offset 5, lengths 0 to 7 pass while 8 or -1 throw.
     */
    private static int fieldLength(byte data[], int length, int offset) throws PacketException {
        if (length < 0 || length > data.length - offset)
            throw new PacketException("Некорректная длина поля: " + length);
        return length;
    }

    /**
     * With flag set, the new entry goes before the first entry whose priority is at least its own,
     * so it lands ahead of equal priorities: priorities 1,3,3 plus a new 3 gives 1,3new,3,3. The
     * scan finds the right slot only while earlier entries are in ascending order, and entries
     * appended with flag false are not. Without a match, or with flag clear, it appends.
     */
    void insertField(RecordEntry recordEntry, boolean flag) {
        if (flag) {
            for (int k = 0; k < fields.size(); k++)
                if (((RecordEntry) fields.elementAt(k)).priority >= recordEntry.priority) {
                    fields.insertElementAt(recordEntry, k);
                    return;
                }

        }
        fields.addElement(recordEntry);
    }

    public BaseItem getView() {
        if (view == null) {
            Vector vector = new Vector();
            if (fields != null) {
                // The loop body is empty; each step's update clause converts the next entry with
                // toEntry and adds it, keeping the order of fields.
                for (Enumeration enumeration = fields.elements(); enumeration.hasMoreElements(); vector.add(((RecordEntry) enumeration.nextElement()).toEntry()))
                    ;
            }
            // The first argument is the inverse of isCancelable; lists and maps that no field
            // filled are passed as null.
            view = new OrderItem(!isCancelable, bookingId, dropoffAddress, vector, extras, passengerIds, rateCode, tagIds, tagNames, pickupAddress, fareCode, zoneCode, waitMinutes, statusCode, priceCents, isPrepaid, isShared, paymentType);
            // The parsed description replaces the view's own only when it is non-empty.
            if (!FormatUtils.isEmpty(description))
                view.description = description;
        }
        return view;
    }

    /**
     * Scalars keep their zero defaults when their tags never arrive, and those zeros reach the
     * view unchanged.
     */
    public int fareCode, bookingId, waitMinutes, priceCents;
    public byte paymentType;
    public boolean isCancelable, isPrepaid, isShared;
    boolean isLocked;
    public short zoneCode, statusCode;
    OrderItem view;
    Vector fields, passengerIds, tagIds, extras;
    byte rateCode;
    String pickupAddress, dropoffAddress, description;
    Hashtable tagNames;
}
