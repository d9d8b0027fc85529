/*
 * Parses a packet of type 15. Each tag 0 field becomes a ResourceHeader with a type byte, a flags
 * byte, a short id and a raw payload, and these are collected in items in arrival order.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

import ru.calbeto.taxi.driver.cache.ResourceHeader;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class ItemListMessage extends ParsedPacket {
   public Vector items;

   public ItemListMessage(byte[] data) throws PacketException {
      super(data);
      this.type = 15;
   }

   @Override
   protected void parseField(int type, byte[] data) throws PacketException {
      switch(type) {
      case 0:
         // Field layout: type byte at 4, flags at 5, id short at 6, payload from 8.
         byte itemType = BinaryReader.readByteAt(data, 4);
         byte itemFlags = BinaryReader.readByteAt(data, 5);
         short itemId = (short)BinaryReader.readShortAt(data, 6);
         ResourceHeader item = new ResourceHeader(itemType, itemId);
         // The short at offset 2 counts the four bytes at offsets 4 to 7 as well as the payload,
         // hence the minus 4. A value of 10 leaves a 6-byte payload starting at offset 8.
         int payloadLength = BinaryReader.readShortAt(data, 2) - 4;
         if (payloadLength < 0 || payloadLength > data.length - 8) {
            throw new PacketException("Некорректная длина поля: " + payloadLength);
         }

         item.payload = new byte[payloadLength];
         System.arraycopy(data, 8, item.payload, 0, item.payload.length);
         item.flags = itemFlags;
         if (this.items == null) {
            this.items = new Vector();
         }

         this.items.addElement(item);
         break;
      default:
         super.parseField(type, data);
      }

   }

   /**
    * Returns null when no tag 0 field was parsed.
    */
   public Vector getItems() {
      return this.items;
   }
}
