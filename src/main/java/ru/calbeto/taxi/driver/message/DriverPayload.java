/*
 * Decodes a driver profile into public fields. Most tags set one number or string, two tags
 * collect raw bytes in reverse order and one tag stores keyed texts. Unlike the other payloads
 * here, it builds no view and only fills its fields. Tags not listed go to the parent parser.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class DriverPayload extends BasePayload {

    public DriverPayload(byte data[]) throws PacketException {
        super(data);
    }

    protected void parseField(int type, byte data[]) throws PacketException {
        // The default label in the middle still runs only for tags that no case matches; the order
        // of the cases does not matter.
        switch (type) {
            // 16-битное число
            case 12:
                // The cast keeps the low 16 bits, sign-extended, so 65535 is stored as -1.
                seatCount = (short) PacketCodec.readShort(data);
                break;

            default:
                super.parseField(type, data);
                break;

            // 16-битное число
            case 14:
                vehicleType = (short) PacketCodec.readShort(data);
                break;

            // Байт
            case 3:
                statusFlag = PacketCodec.readByte(data);
                break;

            // Целое число
            case 7:
                shiftId = PacketCodec.readInt(data);
                break;

            case 16:
                carColor = PacketCodec.readString(data);
                break;

            // Целое число
            case 13:
                rating = PacketCodec.readInt(data);
                break;

            // Байты в обратном порядке
            case 4:
                if (photoBytes == null)
                    photoBytes = new Vector();
                // Inserting each byte at index 0 reverses them, so value bytes a, b, c end up as
                // c, b, a. They are kept as signed Byte objects rather than converted, and a
                // repeated tag 4 field puts its bytes ahead of the earlier ones.
                for (int j = 4; j < data.length; j++)
                    photoBytes.insertElementAt(new Byte(data[j]), 0);

                break;

            // Байты в обратном порядке
            case 17:
                if (documentBytes == null)
                    documentBytes = new Vector();
                // Reversed the same way as tag 4, reading from offset 4 to the end of data.
                for (int k = 4; k < data.length; k++)
                    documentBytes.insertElementAt(new Byte(data[k]), 0);

                break;

            // Целое число
            case 9:
                licenseNumber = PacketCodec.readInt(data);
                break;

            case 8:
                driverName = PacketCodec.readString(data);
                break;

            case 10:
                phone = PacketCodec.readString(data);
                break;

            // Целое число
            case 15:
                vehicleId = PacketCodec.readInt(data);
                break;

            // Строка по однобайтовому ключу
            case 5:
                if (properties == null)
                    properties = new Hashtable();
                // Unlike the other keyed maps, this key stays a signed byte boxed as Byte, so
                // lookups must use Byte; the text is the declared length minus one bytes from
                // offset 5.
                byte key = BinaryReader.readByteAt(data, 4);
                byte xdata[] = new byte[fieldLength(data, BinaryReader.readShort(data, 2) - 1, 5)];
                System.arraycopy(data, 5, xdata, 0, xdata.length);
                String value = BinaryReader.readText(xdata, true);
                properties.put(new Byte(key), value);
                break;

            case 11:
                email = PacketCodec.readString(data);
                break;
        }
    }

    /**
     * Returns length when it fits between offset and the end of data; a negative length, such as
     * one from a declared length of 0 minus 1, throws.
     */
    private static int fieldLength(byte data[], int length, int offset) throws PacketException {
        if (length < 0 || length > data.length - offset)
            throw new PacketException("Некорректная длина поля: " + length);
        return length;
    }

    /**
     * Each field stays null or zero until its tag arrives; a repeated scalar tag overwrites the
     * earlier value.
     */
    public String carColor, driverName, phone, email;
    public Vector photoBytes, documentBytes;
    public short vehicleType, seatCount;
    public int shiftId, rating, vehicleId, licenseNumber;
    public byte statusFlag;
    public Hashtable properties;
}
