/*
 * Decodes a settings form. Tag 4 gives its name, tag 5 a required flag, and each tag 3 one
 * setting, built by its kind byte as a NumericSetting, DoubleSetting or TextSetting and appended
 * to values in arrival order. Any other tag goes to the parent parser, and an unknown kind aborts
 * parsing with a PacketException.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Vector;

import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.ui.DoubleSetting;
import ru.calbeto.taxi.driver.ui.NumericSetting;
import ru.calbeto.taxi.driver.ui.SettingField;
import ru.calbeto.taxi.driver.ui.TextSetting;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class FieldValuePayload extends BasePayload {

    public FieldValuePayload(byte data[]) throws PacketException {
        super(data);
    }

    protected void parseField(int tag, byte data[]) throws PacketException {
        // Created before the tag check, so values exists once any field has been parsed, even if
        // no tag 3 arrives.
        if (values == null)
            values = new Vector();
        if (tag == 4) {
            byte xdata[] = new byte[fieldLength(data, BinaryReader.readShort(data, 2), 4)];
            System.arraycopy(data, 4, xdata, 0, xdata.length);
            settingsName = BinaryReader.readText(xdata, true);
        } else if (tag == 5) {
            // Only a byte of exactly 1 sets required; any other value leaves it false.
            required = BinaryReader.readByteAt(data, 4) == 1;
        } else if (tag == 3) {
            // Layout: a kind byte at 4, an int at 5, the text length at 9 and the text at 11.
            // Kind-specific data starts at 11+length; length 7 puts it at 18.
            byte type = BinaryReader.readByteAt(data, 4);
            int id = BinaryReader.readInt(data, 5);
            // The caption length must fit in the bytes after offset 11; otherwise parsing stops
            // before any copy.
            int captionLength = fieldLength(data, BinaryReader.readShort(data, 9), 11);
            byte captionBytes[] = new byte[captionLength];
            System.arraycopy(data, 11, captionBytes, 0, captionBytes.length);
            String caption = BinaryReader.readText(captionBytes, true);
            int offset = captionLength + 11;

            SettingField settingField;
            // The kind byte selects both the value layout after the caption and the setting class;
            // both list kinds start with an int at offset.
            switch (type) {
                // Целое число
                case TYPE_INT:
                    int intValue = BinaryReader.readInt(data, offset);
                    settingField = new NumericSetting(id, type, caption, intValue);
                    break;

                // Вещественное число
                case TYPE_DOUBLE:
                    // The 8 bytes at offset are read as a long and reinterpreted bit for bit as a
                    // double, not converted numerically.
                    double doubleValue = Double.longBitsToDouble(BinaryReader.readLongAt(data, offset, true));
                    settingField = new NumericSetting(id, type, caption, doubleValue);
                    break;

                case TYPE_LIST_NUMERIC:
                    int pairInt = BinaryReader.readInt(data, offset);
                    // The double starts 4 bytes after the int's offset. With offset at 18 it is read
                    // from 22.
                    offset += 4;
                    double pairDouble = Double.longBitsToDouble(BinaryReader.readLongAt(data, offset, true));
                    settingField = new DoubleSetting(id, type, caption, pairInt, pairDouble);
                    break;

                case TYPE_LIST_TEXT:
                    int textInt = BinaryReader.readInt(data, offset);
                    offset += 4;
                    // Takes everything from offset to the end of the field as text.
                    String text = BinaryReader.readTextAt(data, offset, data.length - offset, true);
                    settingField = new TextSetting(id, type, caption, textInt, text);
                    break;

                default:
                    // An unknown kind stops parsing of the whole payload, not just this setting.
                    throw new PacketException("Не поддерживаемый тип данных: " + type);
            }
            // Reached only after a kind matched, so values never holds a partly built setting.
            values.addElement(settingField);
        } else {
            super.parseField(tag, data);
        }
    }

    private static int fieldLength(byte data[], int length, int offset) throws PacketException {
        if (length < 0 || length > data.length - offset)
            throw new PacketException("Некорректная длина поля: " + length);
        return length;
    }

    /**
     * Kind codes for the byte at offset 4 of a tag 3 field. TYPE_LIST_NUMERIC yields a
     * DoubleSetting carrying an int and a double.
     */
    public static final byte TYPE_INT = 0;
    public static final byte TYPE_DOUBLE = 1;
    public static final byte TYPE_LIST_NUMERIC = 2;
    public static final byte TYPE_LIST_TEXT = 3;

    boolean required;
    Vector values;
    String settingsName;
}
