/*
 * Parses a packet of type 1 that declares no fields of its own.
 */
package ru.calbeto.net.packet;

import java.util.Hashtable;

public class TableMessage extends ParsedPacket {
   public TableMessage(byte[] data) throws PacketException {
      super(data);
      this.type = 1;
   }

   public Hashtable getTable() {
      return null;
   }
}
