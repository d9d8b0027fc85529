/*
 * Parses a form packet of type 19 into header strings and flags plus a list of setting objects.
 * Each tag 0 field describes one setting: a kind byte, an int id and a length-prefixed caption,
 * followed by a value layout that depends on the kind. parseField builds the matching SettingField
 * and appends it to items in arrival order. Tags 1 to 6 fill caption, enabled, description, hint,
 * count and visible, and any other tag is handed to ParsedPacket.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

import ru.calbeto.taxi.driver.tablecache.pair.StringPair;
import ru.calbeto.taxi.driver.ui.BooleanSetting;
import ru.calbeto.taxi.driver.ui.DoubleSetting;
import ru.calbeto.taxi.driver.ui.EmptySetting;
import ru.calbeto.taxi.driver.ui.LabelSetting;
import ru.calbeto.taxi.driver.ui.MultiChoiceSetting;
import ru.calbeto.taxi.driver.ui.NumericSetting;
import ru.calbeto.taxi.driver.ui.RangedIntSetting;
import ru.calbeto.taxi.driver.ui.SettingField;
import ru.calbeto.taxi.driver.ui.TextSetting;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class FormPage extends ParsedPacket {
   public String caption;
   public String description;
   public String hint;
   public boolean enabled;
   /**
    * Created on the first tag 0 field, so it stays null for a form with no settings.
    */
   public Vector items;
   public int count;
   public boolean visible;
   /**
    * Kind codes that match the literal cases in parseField; kinds 7 and 8 have no named constant.
    */
   private final byte typeInt = 0;
   private final byte typeDouble = 1;
   private final byte typeIntDouble = 2;
   private final byte typeString = 3;
   private final byte typeBoolean = 4;
   private final byte typeSeparator = 5;
   private final byte typeLabel = 6;

   public FormPage(byte[] data) throws PacketException {
      super(data);
      this.type = 19;
   }

   @Override
   protected void parseField(int fieldType, byte[] fieldData) throws PacketException {
      switch(fieldType) {
      case 0:
         if (this.items == null) {
            this.items = new Vector();
         }

         // setting kind at 4, id at 5, caption length at 9, caption bytes from 11
         byte type = BinaryReader.readByteAt(fieldData, 4);
         int id = BinaryReader.readIntAt(fieldData, 5);
         int captionLength = BinaryReader.readShortAt(fieldData, 9);
         // The caption must fit in the bytes after offset 11, so a negative or oversized length is
         // rejected before anything is copied.
         if (captionLength < 0 || captionLength > fieldData.length - 11) {
            throw new PacketException("Некорректная длина поля: " + captionLength);
         }

         byte[] captionBytes = new byte[captionLength];
         System.arraycopy(fieldData, 11, captionBytes, 0, captionBytes.length);
         String caption = BinaryReader.readText(captionBytes, true);
         // Value data starts right after the caption, so a 5-byte caption puts it at offset 16.
         int offset = captionLength + 11;
         SettingField setting;
         switch(type) {
         case 0:
            int intValue = BinaryReader.readIntAt(fieldData, offset);
            setting = new NumericSetting(id, type, caption, intValue);
            break;
         case 1:
            // Kind 1 stores the double as its raw IEEE 754 bits in an 8-byte long.
            double doubleValue = Double.longBitsToDouble(BinaryReader.readLongAt(fieldData, offset, true));
            setting = new NumericSetting(id, type, caption, doubleValue);
            break;
         case 2:
            int pairInt = BinaryReader.readIntAt(fieldData, offset);
            offset += 4;
            double pairDouble = Double.longBitsToDouble(BinaryReader.readLongAt(fieldData, offset, true));
            setting = new DoubleSetting(id, type, caption, pairInt, pairDouble);
            break;
         case 3:
            int textInt = BinaryReader.readIntAt(fieldData, offset);
            offset += 4;
            // Kind 3 takes every byte left in the field after the int as text.
            String text = BinaryReader.readTextRange(fieldData, offset, fieldData.length - offset, true);
            setting = new TextSetting(id, type, caption, textInt, text);
            break;
         case 4:
            // Any byte other than 1 reads as unchecked.
            boolean checked = BinaryReader.readByteAt(fieldData, offset) == 1;
            setting = new BooleanSetting(id, caption, checked);
            break;
         case 5:
            // Kind 5 ignores the caption it has read and keeps only the id.
            setting = new EmptySetting(id);
            break;
         case 6:
            setting = new LabelSetting(id, caption);
            break;
         case 7:
            // Kind 7 holds three consecutive ints: the value, the lower bound and the upper bound.
            int rangeValue = BinaryReader.readIntAt(fieldData, offset);
            offset += 4;
            int lowerBound = BinaryReader.readIntAt(fieldData, offset);
            offset += 4;
            int upperBound = BinaryReader.readIntAt(fieldData, offset);
            new NumericSetting(id, type, caption, rangeValue);
            offset += 4;
            setting = new RangedIntSetting(id, caption, rangeValue, lowerBound, upperBound);
            break;
         case 8:
            String choiceTitle = PacketCodec.readStringAt(fieldData, offset);
            // Strings in kind 8 are a 2-byte length followed by that many bytes, so the offset
            // moves past both. A 3-byte title at offset 16 leaves the multiple-choice flag at 21
            // and the first pair at 22.
            offset += BinaryReader.readShortAt(fieldData, offset) + 2;
            boolean multiple = BinaryReader.readByteAt(fieldData, offset) == 1;
            ++offset;
            Vector vector = new Vector();

            // Pairs are read until the field ends, each as two length-prefixed strings.
            while(offset < fieldData.length) {
               String firstString = PacketCodec.readStringAt(fieldData, offset);
               offset += BinaryReader.readShortAt(fieldData, offset) + 2;
               String otherString = PacketCodec.readStringAt(fieldData, offset);
               offset += BinaryReader.readShortAt(fieldData, offset) + 2;
               vector.addElement(new StringPair(firstString, otherString));
            }

            setting = new MultiChoiceSetting(id, caption, choiceTitle, vector, multiple);
            break;
         default:
            throw new PacketException("Не поддерживаемый тип данных: " + type);
         }

         this.items.addElement(setting);
         break;
      case 1:
         this.caption = PacketCodec.readString(fieldData);
         break;
      case 2:
         this.enabled = PacketCodec.readBoolean(fieldData);
         break;
      case 3:
         this.description = PacketCodec.readString(fieldData);
         break;
      case 4:
         this.hint = PacketCodec.readString(fieldData);
         break;
      case 5:
         this.count = PacketCodec.readInt(fieldData);
         break;
      case 6:
         this.visible = PacketCodec.readBoolean(fieldData);
         break;
      default:
         super.parseField(fieldType, fieldData);
      }

   }
}
