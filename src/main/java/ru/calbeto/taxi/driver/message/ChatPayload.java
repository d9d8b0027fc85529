/*
 * Decodes a chat message. Tags 4 and 5 append bytes to two lists, tag 7 adds a TimerRecord, tag 3
 * sets the message text and tag 6 stores keyed texts; every other tag goes to the parent. getView
 * builds an OrderItem from these once and caches it.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.ui.TimerRecord;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.UnsignedBytes;

public class ChatPayload extends BasePayload {

    public ChatPayload(byte data[]) throws PacketException {
        super(data);
    }

    protected void parseField(int type, byte data[]) throws PacketException {
        if (type == 4) {
            if (photoBytes == null)
                photoBytes = new Vector();
            // One element per byte from offset 4 to the end of data; repeated tag 4 fields keep
            // appending, and the length at offset 2 is not consulted.
            for (int j = 4; j < data.length; j++)
                photoBytes.addElement(UnsignedBytes.toUnsigned(data[j]));
        } else if (type == 5) {
            if (audioBytes == null)
                audioBytes = new Vector();
            for (int k = 4; k < data.length; k++)
                audioBytes.addElement(UnsignedBytes.toUnsigned(data[k]));
        } else if (type == 7) {
            if (attachments == null)
                attachments = new Vector();
            // Any failure in TimerRecord.parse is rethrown as a PacketException with its message.
            try {
                attachments.addElement(TimerRecord.parse(data));
            } catch (Exception e) {
                throw new PacketException("Не удалось сформировать информацию об индикаторе: " + e.getLocalizedMessage());
            }
        } else if (type == 3) {
            // Rejects a declared length larger than the bytes after the 4-byte header before
            // copying.
            byte xdata[] = new byte[fieldLength(data, BinaryReader.readShort(data, 2), 4)];
            System.arraycopy(data, 4, xdata, 0, xdata.length);
            messageText = BinaryReader.readText(xdata, true);
        } else if (type == 6) {
            if (metadata == null)
                metadata = new Hashtable();
            int key = UnsignedBytes.toUnsigned(BinaryReader.readByteAt(data, 4));
            // The key byte at offset 4 counts toward the declared length, so the text is length
            // minus one bytes from offset 5.
            byte xdata[] = new byte[fieldLength(data, BinaryReader.readShort(data, 2) - 1, 5)];
            System.arraycopy(data, 5, xdata, 0, xdata.length);
            String value = BinaryReader.readText(xdata, true);
            // Keys are boxed as Integer, and a repeated key overwrites the earlier text.
            metadata.put(key, value);
        } else {
            super.parseField(type, data);
        }
    }

    /**
     * Returns length if it fits between offset and the end of data; with 9 bytes and offset 4, a
     * length of 6 throws.
     */
    private static int fieldLength(byte data[], int length, int offset) throws PacketException {
        if (length < 0 || length > data.length - offset)
            throw new PacketException("Некорректная длина поля: " + length);
        return length;
    }

    public BaseItem getView() {
        // Slots this message has no data for get fixed values: -1, null, zeros, an empty string
        // and false. Because the view is cached, fields parsed after the first call never reach
        // it.
        if (view == null)
            view = new OrderItem(true, -1, messageText, null, attachments, photoBytes, 0, audioBytes, metadata, "", 0, (short) 0, 0, (short) 0, 0, false, false, (byte) 0);
        return view;
    }

    Vector photoBytes, audioBytes, attachments;
    String messageText;
    Hashtable metadata;
    OrderItem view;
}
