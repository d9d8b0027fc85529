/*
 * Parses a packet of type 2 whose tag 0 field carries a single byte, stored as the count; every
 * other tag is passed to ParsedPacket.
 */
package ru.calbeto.net.packet;

public class CountMessage extends ParsedPacket {
   int count;

   public CountMessage(byte[] data) throws PacketException {
      super(data);
      this.type = 2;
   }

   @Override
   protected void parseField(int type, byte[] data) throws PacketException {
      switch(type) {
      case 0:
         this.count = PacketCodec.readByte(data);
         break;
      default:
         super.parseField(type, data);
      }

   }

   public final int getCount() {
      return this.count;
   }
}
