/*
 * Parses a packet of type 6 into a title, subtitle, width, height, limit and flag, each taken from
 * its own tag. Unknown tags go to ParsedPacket.
 */
package ru.calbeto.net.packet;

public class ViewInfoMessage extends ParsedPacket {
   String title;
   String subtitle;
   int width;
   int height;
   /**
    * These tags serve as switch case labels, which works only while they stay final and are
    * initialized with constants.
    */
   final byte tagTitle = 0;
   final byte tagWidth = 1;
   final byte tagHeight = 2;
   final byte tagSubtitle = 3;
   final byte tagLimit = 4;
   final byte tagFlag = 5;
   int limit;
   boolean flagged;

   public ViewInfoMessage(byte[] data) throws PacketException {
      super(data);
      this.type = 6;
   }

   @Override
   protected void parseField(int type, byte[] data) throws PacketException {
      switch(type) {
      case tagTitle:
         this.title = PacketCodec.readString(data);
         break;
      case tagWidth:
         this.width = PacketCodec.readInt(data);
         break;
      case tagHeight:
         this.height = PacketCodec.readInt(data);
         break;
      case tagSubtitle:
         this.subtitle = PacketCodec.readString(data);
         break;
      case tagLimit:
         this.limit = PacketCodec.readInt(data);
         break;
      case tagFlag:
         // The flag is set only when the byte equals 1.
         this.flagged = PacketCodec.readByte(data) == 1;
         break;
      default:
         super.parseField(type, data);
      }

   }

   public String getTitle() {
      return this.title;
   }

   public String getSubtitle() {
      return this.subtitle;
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   public final int getLimit() {
      return this.limit;
   }
}
