/*
 * Builds and reads the binary field format used by the packet classes. Each field is a 2-byte
 * code, a 2-byte value length and then the value. The encodeField methods write that layout. The
 * read methods expect a block starting at its code, so the value begins at offset 4. Blocks from
 * the encode methods are joined with concatenate, and extractBlock cuts one field back out of a
 * larger array. The bare encode methods write values without a field header.
 */
package ru.calbeto.net.packet;

import java.util.Calendar;
import java.util.Date;

import ru.calbeto.taxi.driver.util.BinaryReader;

/**
 * Класс для преобразования данных для создания пакета в виде <b>массива байтов</b> из простых java объектов,
 * также позволяет прочитать данные из пакета в виде java объектов.
 */
public final class PacketCodec {

    /**
     * Packs the date and time in the default time zone into 8 bytes. For example, 14:05:09 on day
     * 3 of month 3, 2024 gives 9, 5, 14, 3, 3, 24, 0, 0, and readLong with flag true turns them
     * into one long.
     */
    public static long packDateTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        int second = calendar.get(Calendar.SECOND);
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int low = 0;
        int high = 0;
        // Calendar.MONTH counts from 0, hence the +1. Years up to and including 2000 collapse to
        // 0, and the last two bytes are always zero.
        byte[] buf = {
                (byte)second,
                (byte)minute,
                (byte)hour,
                (byte)day,
                (byte)(month + 1),
                (byte) (year > 2000 ? year-2000 : 0),
                (byte)low,
                (byte)high
        };
        return BinaryReader.readLong(buf, 0, true);
    }

    public static byte[] encodeByte(byte b) {
        return new byte[]{b};
    }

    /**
     * Sends the raw IEEE 754 bits of the double through encodeLong; readDouble reverses this with
     * longBitsToDouble.
     */
    public static byte[] encodeDouble(double val) {
        long by = Double.doubleToLongBits(val);
        return encodeLong(by);
    }

    public static byte[] encodeShort(int val) {
        byte[] data = new byte[2];
        BinaryReader.writeShort(data, 0, val);
        return data;
    }

    /**
     * Each fixed-size field method allocates a 4-byte header plus the value width: 1 byte here, 2
     * for short, 4 for int, 8 for long and double.
     */
    public static byte[] encodeFieldByte(int code, byte val) {
        int len = 5;

        byte[] data = new byte[len];
        BinaryReader.writeShort(data, 0, code);
        BinaryReader.writeShort(data, 2, 1);
        BinaryReader.writeByte(data, 4, val);

        return data;
    }

    public static byte[] encodeFieldDouble(int code, double val) {

        int len = 12;

        byte[] data = new byte[len];
        BinaryReader.writeShort(data, 0, code);
        BinaryReader.writeShort(data, 2, 8);
        BinaryReader.writeLong(data, 4, Double.doubleToLongBits(val));

        return data;
    }

    public static byte[] encodeFieldInt(int code, int val) {

        int len = 8;

        byte[] data = new byte[len];
        BinaryReader.writeShort(data, 0, code);
        BinaryReader.writeShort(data, 2, 4);
        BinaryReader.writeInt(data, 4, val);

        return data;
    }

    public static byte[] encodeFieldLong(int code, long val) {

        int len = 12;

        byte[] data = new byte[len];
        BinaryReader.writeShort(data, 0, code);
        BinaryReader.writeShort(data, 2, 8);
        BinaryReader.writeLong(data, 4, val);

        return data;
    }

    /**
     * The length header counts bytes from stringToBytes, not characters, so readString copies
     * exactly that many bytes back.
     */
    public static byte[] encodeFieldString(int code, String val) {

        byte[] bb = BinaryReader.stringToBytes(val, true);

        byte[] data = new byte[bb.length + 4];
        BinaryReader.writeShort(data, 0, code);
        BinaryReader.writeShort(data, 2, bb.length);
        System.arraycopy(bb, 0, data, 4, bb.length);

        return data;
    }

    public static byte[] encodeFieldBytes(int code, byte[] source) {
        byte[] data = new byte[source.length + 4];
        BinaryReader.writeShort(data, 0, code);
        BinaryReader.writeShort(data, 2, source.length);
        System.arraycopy(source, 0, data, 4, source.length);
        return data;
    }

    /**
     * Has only a 2-byte length prefix and no field code, so readStringAt(data, 0) reads it back.
     */
    public static byte[] encodeString(String val) {
        byte[] bb = BinaryReader.stringToBytes(val, true);
        byte[] data = new byte[bb.length + 2];
        BinaryReader.writeShort(data, 0, bb.length);
        System.arraycopy(bb, 0, data, 2, bb.length);
        return data;
    }

    /**
     * Expects a full field block and copies the value, which starts at offset 4 and runs for the
     * length stored at offset 2.
     */
    public static byte[] extractBytes(byte[] data) {
        int len = BinaryReader.readShort(data, 2);
        byte[] array = new byte[len];
        System.arraycopy(data, 4, array, 0, array.length);
        return array;
    }

    /**
     * Returns the whole field, header plus value, starting at pos; null if pos is past the end or
     * the field's header and value run past the array end.
     */
    public static byte[] extractBlock(byte[] data, int pos) {
        byte[] array = null;
        if (pos < data.length) {
            int len = BinaryReader.readShort(data, pos + 2);
            if (pos + len + 4 <= data.length) {
                array = new byte[len + 4];
                System.arraycopy(data, pos, array, 0, array.length);
            }
        }
        return array;
    }

    /**
     * Null entries are skipped, and null or empty input gives an empty array. For example, {[1,2],
     * null, [3]} gives [1,2,3].
     */
    public static byte[] concatenate(byte[][] array) {
        byte[] data;
        if (array == null || array.length == 0) {
            data = new byte[0];
        } else {
            int len = 0;
            for (int i=0; i<array.length; i++)
                if (array[i] != null) len += array[i].length;
            data = new byte[len];
            int pos = 0;
            for (int i=0; i<array.length; i++)
                if (array[i] != null) {
                    System.arraycopy(array[i], 0, data, pos, array[i].length);
                    pos += array[i].length;
                }
        }
        return data;
    }

    /**
     * In a field block the length header at offset 2 also serves as the string's length prefix,
     * and the text follows from offset 4.
     */
    public static String readString(byte[] data) {
        return readStringAt(data, 2);
    }

    public static String readStringAt(byte[] data, int pos) {
        String str;
        int len = BinaryReader.readShort(data, pos);
        // A length of 0 returns an empty string without calling bytesToString.
        if (len != 0) {
            byte[] buffer = new byte[len];
            System.arraycopy(data, pos + 2, buffer, 0, buffer.length);
            str = BinaryReader.bytesToString(buffer, true);
        } else {
            str = "";
        }
        return str;
    }

    public static byte[] encodeInt(int val) {
        byte[] data = new byte[4];
        BinaryReader.writeInt(data, 0, val);
        return data;
    }

    public static byte[] encodeFieldShort(int code, int val) {
        int len = 6;
        byte[] data = new byte[len];
        BinaryReader.writeShort(data, 0, code);
        BinaryReader.writeShort(data, 2, 2);
        BinaryReader.writeShort(data, 4, val);
        return data;
    }

    public static byte[] encodeLong(long val) {
        byte[] data = new byte[8];
        BinaryReader.writeLong(data, 0, val);
        return data;
    }

    /**
     * Like the other read methods without a position, it reads the value right after the 4-byte
     * field header.
     */
    public static double readDouble(byte[] data) {
        return Double.longBitsToDouble(BinaryReader.readLong(data, 4, true));
    }

    public static long readLong(byte[] data) {
        return BinaryReader.readLong(data, 4, true);
    }

    public static int readInt(byte[] data) {
        return BinaryReader.readInt(data, 4);
    }

    public static int readShort(byte[] data) {
        return BinaryReader.readShort(data, 4);
    }

    public static byte readByte(byte[] data) {
        return BinaryReader.readByte(data, 4);
    }

    public static boolean readBoolean(byte[] data) {
        return readByte(data) == 1;
    }

}
