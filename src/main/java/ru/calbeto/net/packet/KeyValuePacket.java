/*
 * Builds a packet of type 39 with two fields: the flag as a byte under keyTag (0) and the text as
 * a string under valueTag (1).
 */
package ru.calbeto.net.packet;

import java.util.Vector;

public class KeyValuePacket extends Packet {
   byte keyTag = 0;
   byte valueTag = 1;
   byte flag;
   String text;

   public KeyValuePacket(byte flag, String text) {
      this.type = 39;
      this.flag = flag;
      this.text = text;
   }

   @Override
   protected Vector buildParts() {
      Vector parts = super.buildParts();
      parts.addElement(PacketCodec.encodeFieldByte(this.keyTag, this.flag));
      parts.addElement(PacketCodec.encodeFieldString(this.valueTag, this.text));
      return parts;
   }
}
