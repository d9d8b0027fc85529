/*
 * Outgoing packet of type 43 that sends each string of the vector, in order, as a separate tag-0
 * field after the base parts.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Vector;

import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketCodec;

public class StringListPacket extends Packet
{
  protected final byte typeCode = (byte) 0;

  Vector strings;

  public StringListPacket(Vector strings)
  {
    type = (byte) 43;

    this.strings = strings;
  }

  @Override
  protected Vector buildParts()
  {
    Vector parts = super.buildParts();

    // A null vector sends only the base parts.
    if(strings != null)
    {
      for(String str : (Vector<String>)strings)
      {
        parts.add(PacketCodec.encodeFieldString(typeCode, str));
      }
    }

    return parts;
  }
}
