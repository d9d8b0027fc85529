package ru.calbeto.taxi.driver.message;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.util.BinaryReader;

/**
 * Driver profile. Tags not listed fall through to BasePayload.
 */
public class DriverPayload extends BasePayload {

    public DriverPayload(byte abyte0[]) throws PacketException {
        super(abyte0);
    }

    protected void parseField(int type, byte abyte0[]) throws PacketException {
        switch (type) {
            // 16-битное число
            case 12:
                // The short cast sign-extends the low 16 bits: 0xFFFF becomes -1.
                seatCount = (short) PacketCodec.readShort(abyte0);
                break;

            default:
                super.parseField(type, abyte0);
                break;

            // 16-битное число
            case 14:
                vehicleType = (short) PacketCodec.readShort(abyte0);
                break;

            // Байт
            case 3:
                statusFlag = PacketCodec.readByte(abyte0);
                break;

            // Целое число
            case 7:
                shiftId = PacketCodec.readInt(abyte0);
                break;

            case 16:
                carColor = PacketCodec.readString(abyte0);
                break;

            // Целое число
            case 13:
                rating = PacketCodec.readInt(abyte0);
                break;

            // Байты в обратном порядке
            case 4:
                if (photoBytes == null)
                    photoBytes = new Vector();
                // Each byte is inserted at index 0, so wire bytes A,B,C end up as C,B,A. A second
                // tag-4 field lands in front of the first, also reversed. Values are signed Byte
                // objects, not 0..255 ints.
                for (int j = 4; j < abyte0.length; j++)
                    photoBytes.insertElementAt(new Byte(abyte0[j]), 0);

                break;

            // Байты в обратном порядке
            case 17:
                if (documentBytes == null)
                    documentBytes = new Vector();
                // Same reversed, signed storage as the photo bytes.
                for (int k = 4; k < abyte0.length; k++)
                    documentBytes.insertElementAt(new Byte(abyte0[k]), 0);

                break;

            // Целое число
            case 9:
                licenseNumber = PacketCodec.readInt(abyte0);
                break;

            case 8:
                driverName = PacketCodec.readString(abyte0);
                break;

            case 10:
                phone = PacketCodec.readString(abyte0);
                break;

            // Целое число
            case 15:
                vehicleId = PacketCodec.readInt(abyte0);
                break;

            // Строка по однобайтовому ключу
            case 5:
                if (properties == null)
                    properties = new Hashtable();
                // The key stays a signed Byte, not an unsigned int, so lookups need a Byte key. A
                // key byte of 0xFF is stored as -1.
                byte byte0 = BinaryReader.readByteAt(abyte0, 4);
                // The length at offset 2 includes the key byte, hence the -1 and the start at 5.
                byte xdata[] = new byte[fieldLength(abyte0, BinaryReader.readShort(abyte0, 2) - 1, 5)];
                System.arraycopy(abyte0, 5, xdata, 0, xdata.length);
                String s1 = BinaryReader.readText(xdata, true);
                properties.put(new Byte(byte0), s1);
                break;

            case 11:
                email = PacketCodec.readString(abyte0);
                break;
        }
    }

    private static int fieldLength(byte abyte0[], int length, int offset) throws PacketException {
        if (length < 0 || length > abyte0.length - offset)
            throw new PacketException("Некорректная длина поля: " + length);
        return length;
    }

    public String carColor, driverName, phone, email;
    public Vector photoBytes, documentBytes;
    public short vehicleType, seatCount;
    public int shiftId, rating, vehicleId, licenseNumber;
    public byte statusFlag;
    public Hashtable properties;
}
