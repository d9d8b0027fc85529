/*
 * Builds a packet of type 59 from field byte arrays that are already encoded. They are appended
 * unchanged in list order, and null entries are skipped.
 */
package ru.calbeto.net.packet;

import java.util.Enumeration;
import java.util.Vector;

public class ItemListPacket extends Packet {
   Vector items;
   int limit;

   public ItemListPacket(int limit, Vector items) {
      this.type = 59;
      this.items = items;
      this.limit = limit;
   }

   @Override
   protected Vector buildParts() {
      Vector parts = super.buildParts();
      if (this.items != null) {
         Enumeration item = this.items.elements();
         while(item.hasMoreElements()) {
            byte[] nexts = (byte[])item.nextElement();
            if (nexts != null) {
               parts.addElement(nexts);
            }
         }
      }

      // The tag 4 limit field is sent only for a positive limit; zero or a negative value leaves
      // it out.
      if (this.limit > 0) {
         parts.addElement(PacketCodec.encodeFieldInt(4, this.limit));
      }

      return parts;
   }
}
