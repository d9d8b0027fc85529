/*
 * Builds a packet of type 65 with one tag 0 string field per given string. The id follows twice,
 * as a short under tag 1 and as an int under tag 3, and the mode byte comes last under tag 2.
 */
package ru.calbeto.net.packet;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.taxi.driver.util.FormatUtils;

public class StringListPacket extends Packet {
   Vector strings;
   int id;
   byte mode;
   byte stringTag = 0;
   byte shortTag = 1;
   byte byteTag = 2;
   byte idTag = 3;

   public StringListPacket(int id, String[] strings, byte mode) {
      this.type = 65;
      // A null array, or an array holding one string that FormatUtils.isEmpty accepts, sends no
      // string fields. An empty array builds an empty list with the same result, while empty
      // strings inside longer arrays are kept.
      if (strings != null && (strings.length != 1 || !FormatUtils.isEmpty(strings[0]))) {
         Vector items = new Vector();

         for(String s : strings) {
            items.add(s);
         }

         this.strings = items;
      } else {
         this.strings = null;
      }

      this.id = id;
      this.mode = mode;
   }

   @Override
   protected Vector buildParts() {
      Vector parts = super.buildParts();
      if (this.strings != null) {
         Enumeration item = this.strings.elements();

         while(item.hasMoreElements()) {
            parts.addElement(PacketCodec.encodeFieldString(this.stringTag, (String)item.nextElement()));
         }
      }

      parts.addElement(PacketCodec.encodeFieldShort(this.shortTag, this.id));
      parts.addElement(PacketCodec.encodeFieldInt(this.idTag, this.id));
      parts.addElement(PacketCodec.encodeFieldByte(this.byteTag, this.mode));
      return parts;
   }
}
