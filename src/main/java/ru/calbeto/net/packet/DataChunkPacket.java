/*
 * Builds a packet of type 33 that carries a session id, four int header fields, a byte code and a
 * checksum. The payload follows as tag 6 fields, each no longer than Limits.chunkSize.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

public class DataChunkPacket extends Packet implements ExtendedHeader {
   int sessionId;
   int dataType;
   int flags;
   int dataStatus;
   int length;
   byte code;
   byte[] payload;
   int checksum;

   public DataChunkPacket(int sessionId, int type, int flags, int status, int length, byte code, int checksum, byte[] payload) {
      this.type = 33;
      this.sessionId = sessionId;
      this.dataType = type;
      this.flags = flags;
      this.dataStatus = status;
      this.length = length;
      this.code = code;
      this.payload = payload;
      this.checksum = checksum;
   }

   @Override
   protected Vector buildParts() {
      Vector parts = super.buildParts();
      parts.add(PacketCodec.encodeFieldInt(0, this.sessionId));
      parts.add(PacketCodec.encodeFieldInt(1, this.dataType));
      parts.add(PacketCodec.encodeFieldInt(2, this.flags));
      parts.add(PacketCodec.encodeFieldInt(3, this.dataStatus));
      parts.add(PacketCodec.encodeFieldInt(4, this.length));
      parts.add(PacketCodec.encodeFieldByte(5, this.code));
      // The checksum field (tag 7) is added before the payload, so the tag 6 chunks are always the
      // last parts.
      parts.add(PacketCodec.encodeFieldInt(7, this.checksum));
      int offset = 0;

      while(true) {
         // The strict comparison leaves at least one part for the final step. With a chunkSize of
         // 100, a 250-byte payload gives 100, 100 and 50, a 200-byte payload gives 100 and 100,
         // and an empty payload gives one empty tag 6 field.
         while(this.payload.length > Limits.chunkSize + offset) {
            byte[] part = new byte[Limits.chunkSize];
            System.arraycopy(this.payload, offset, part, 0, Limits.chunkSize);
            parts.addElement(PacketCodec.encodeFieldBytes(6, part));
            offset += Limits.chunkSize;
         }

         byte[] mpart = new byte[this.payload.length - offset];
         System.arraycopy(this.payload, offset, mpart, 0, this.payload.length - offset);
         parts.addElement(PacketCodec.encodeFieldBytes(6, mpart));
         return parts;
      }
   }
}
