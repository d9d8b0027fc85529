package ru.calbeto.taxi.driver.message;

import java.util.Vector;

import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.ui.DoubleSetting;
import ru.calbeto.taxi.driver.ui.NumericSetting;
import ru.calbeto.taxi.driver.ui.SettingField;
import ru.calbeto.taxi.driver.ui.TextSetting;
import ru.calbeto.taxi.driver.util.BinaryReader;

/**
 * Setting descriptions. Tag 3 adds one setting to values, 4 sets the name and 5 sets the required
 * flag.
 */
public class FieldValuePayload extends BasePayload {

    public FieldValuePayload(byte abyte0[]) throws PacketException {
        super(abyte0);
    }

    protected void parseField(int type, byte abyte0[]) throws PacketException {
        if (values == null)
            values = new Vector();
        if (type == 4) {
            byte xdata[] = new byte[fieldLength(abyte0, BinaryReader.readShort(abyte0, 2), 4)];
            System.arraycopy(abyte0, 4, xdata, 0, xdata.length);
            name2 = BinaryReader.readText(xdata, true);
        } else if (type == 5) {
            // True only when the byte is exactly 1.
            required = BinaryReader.readByteAt(abyte0, 4) == 1;
        } else if (type == 3) {
            // Layout: a kind byte at 4, an int at 5, the text length at 9 and the text at 11.
            // Kind-specific data starts at 11+length; length 7 puts it at 18.
            byte byte0 = BinaryReader.readByteAt(abyte0, 4);
            int dataType = BinaryReader.readInt(abyte0, 5);
            int l1 = fieldLength(abyte0, BinaryReader.readShort(abyte0, 9), 11);
            byte xdata2[] = new byte[l1];
            System.arraycopy(abyte0, 11, xdata2, 0, xdata2.length);
            String value = BinaryReader.readText(xdata2, true);
            int j2 = l1 + 11;

            SettingField settingField;
            switch (byte0) {
                // Целое число
                case TYPE_INT:
                    int i2 = BinaryReader.readInt(abyte0, j2);
                    settingField = new NumericSetting(dataType, byte0, value, i2);
                    break;

                // Вещественное число
                case TYPE_DOUBLE:
                    double d5 = Double.longBitsToDouble(BinaryReader.readLongAt(abyte0, j2, true));
                    settingField = new NumericSetting(dataType, byte0, value, d5);
                    break;

                case TYPE_LIST_NUMERIC:
                    int k3 = BinaryReader.readInt(abyte0, j2);
                    // The double starts 4 bytes after the int's offset. With j2 at 18 it is read
                    // from 22.
                    j2 += 4;
                    double d1 = Double.longBitsToDouble(BinaryReader.readLongAt(abyte0, j2, true));
                    settingField = new DoubleSetting(dataType, byte0, value, k3, d1);
                    break;

                case TYPE_LIST_TEXT:
                    int xt = BinaryReader.readInt(abyte0, j2);
                    j2 += 4;
                    // Takes everything from j2 to the end of the field as text.
                    String innerValue = BinaryReader.readTextAt(abyte0, j2, abyte0.length - j2, true);
                    settingField = new TextSetting(dataType, byte0, value, xt, innerValue);
                    break;

                default:
                    // An unknown kind stops parsing with PacketException instead of skipping the
                    // setting.
                    throw new PacketException("Не поддерживаемый тип данных: " + byte0);
            }
            values.addElement(settingField);
        } else {
            super.parseField(type, abyte0);
        }
    }

    private static int fieldLength(byte abyte0[], int length, int offset) throws PacketException {
        if (length < 0 || length > abyte0.length - offset)
            throw new PacketException("Некорректная длина поля: " + length);
        return length;
    }

    /**
     * These are the case labels in parseField. Changing a value changes which wire byte selects
     * that branch.
     */
    public static final byte TYPE_INT = 0;
    public static final byte TYPE_DOUBLE = 1;
    public static final byte TYPE_LIST_NUMERIC = 2;
    public static final byte TYPE_LIST_TEXT = 3;

    boolean required;
    Vector values;
    String name2;
}
