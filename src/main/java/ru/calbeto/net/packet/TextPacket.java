/*
 * Builds a compressed packet of type 82 that holds the text as a single string field under tag 0.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

public class TextPacket extends Packet {
   final byte tag = 0;
   String text;

   public TextPacket(String text) {
      this.type = 82;
      this.text = text;
      this.compressed = true;
   }

   @Override
   protected Vector buildParts() {
      Vector parts = super.buildParts();
      parts.addElement(PacketCodec.encodeFieldString(this.tag, this.text));
      return parts;
   }
}
