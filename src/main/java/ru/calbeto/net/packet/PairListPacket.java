/*
 * Builds a packet of type 16 from key and value pairs added in order with addEntry. A pair with an
 * empty value is sent as a tag 0 short field holding only the key.
 */
package ru.calbeto.net.packet;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Pair;

public class PairListPacket extends Packet {
   Vector entries = new Vector();

   public PairListPacket() {
      this.type = 16;
   }

   public PairListPacket(int key) {
      this.type = 16;
      // This one-key form is marked compressed and sends the key alone, as a tag 0 field.
      this.compressed = true;
      this.addEntry(key, "");
   }

   public final void addEntry(int key, String value) {
      this.entries.addElement(new Pair(key, value));
   }

   @Override
   protected Vector buildParts() {
      Vector parts = super.buildParts();
      Enumeration items = this.entries.elements();

      while(items.hasMoreElements()) {
         Pair elem = (Pair)items.nextElement();
         if (!FormatUtils.isEmpty(elem.value)) {
            int tag = 1;
            byte[] content = PacketCodec.encodeString(elem.value);
            byte[] tagBytes = PacketCodec.encodeShort(tag);
            // The length covers the 2-byte key plus the encoded value, so a 5-byte value gives a
            // length of 7 and an 11-byte field.
            byte[] packetLength = PacketCodec.encodeShort(content.length + 2);
            byte[] key = PacketCodec.encodeShort(elem.key);
            parts.addElement(PacketCodec.concatenate(new byte[][]{tagBytes, packetLength, key, content}));
         } else {
            parts.addElement(PacketCodec.encodeFieldShort(0, elem.key));
         }
      }

      return parts;
   }
}
